/*
 * Encrypts and decrypts media as streams and keeps a SHA-256 over the ciphertext so a receiver can
 * check it. encrypt hashes exactly the bytes it writes, tag included, and returns that hash.
 * decryptFile hashes the raw bytes it reads, lets the cipher check the tag, then compares the two
 * hashes. The caller must pass decryptFile the same key and IV, plus the hash that encrypt
 * returned.
 */
package com.drarotec.control.messaging.media

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM streaming encrypt/decrypt for media blobs.
 *
 * Keys are 256-bit and IVs 12 bytes. The ciphertext is the streamed Cipher output followed by the GCM tag
 * that Cipher.doFinal appends.
 */
object MediaCrypto {

    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
    private const val CHUNK = 64 * 1024

    /**
     * One generator is shared by randomKey and randomIv.
     */
    private val rng = SecureRandom()

    fun randomKey(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }
    fun randomIv(): ByteArray = ByteArray(12).also { rng.nextBytes(it) }

    /**
     * Because it is an IOException, callers that already handle I/O errors also catch failed
     * checks.
     */
    class IntegrityException(msg: String) : IOException(msg)

    /** Encrypt [input] → [out] streaming. Returns SHA-256 of the ciphertext. */
    fun encrypt(input: InputStream, out: OutputStream, key: ByteArray, iv: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(CHUNK)
        var n: Int
        while (input.read(buf).also { n = it } > 0) {
            // GCM may hold input back, so update can return null or an empty array; only non-empty
            // output is written and hashed.
            val part = c.update(buf, 0, n)
            if (part != null && part.isNotEmpty()) {
                out.write(part); digest.update(part)
            }
        }
        /**
         * Emits any remaining ciphertext plus the 16-byte tag (TAG_BITS 128 / 8).
         */
        val tail = c.doFinal()
        if (tail.isNotEmpty()) { out.write(tail); digest.update(tail) }
        out.flush()
        return digest.digest()
    }

    fun encryptFile(src: File, dst: File, key: ByteArray, iv: ByteArray): ByteArray {
        dst.parentFile?.mkdirs()
        // Both streams close even if encrypt throws.
        return FileInputStream(src).use { input -> BufferedOutputStream(FileOutputStream(dst)).use { o -> encrypt(input, o, key, iv) } }
    }

    /**
     * Decrypt [src] → [dst] streaming. Verifies the SHA-256 digest of the ciphertext IN ADDITION to GCM
     * tag; any failure throws IntegrityException and the partially written [dst] is deleted.
     */
    fun decryptFile(src: File, dst: File, key: ByteArray, iv: ByteArray, expectedDigest: ByteArray) {
        dst.parentFile?.mkdirs()
        val c = Cipher.getInstance(TRANSFORM).apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            FileInputStream(src).use { i -> BufferedOutputStream(FileOutputStream(dst)).use { o ->
                val buf = ByteArray(CHUNK)
                var n: Int
                while (i.read(buf).also { n = it } > 0) {
                    // Hashing the ciphertext before decrypting it makes this digest match the one
                    // encrypt returned.
                    digest.update(buf, 0, n)
                    val part = c.update(buf, 0, n)
                    if (part != null && part.isNotEmpty()) o.write(part)
                }
                val tail = c.doFinal()
                if (tail.isNotEmpty()) o.write(tail)
                o.flush()
            } }
            // Runs only after both streams close, so dst is complete before the comparison.
            val actual = digest.digest()
            if (!MessageDigest.isEqual(actual, expectedDigest)) throw IntegrityException("digest mismatch")
        } catch (e: Throwable) {
            dst.delete()
            if (e is IntegrityException) throw e
            // Only the class name of the original error is kept.
            throw IntegrityException("attachment failed authentication: ${e.javaClass.simpleName}")
        }
    }
}

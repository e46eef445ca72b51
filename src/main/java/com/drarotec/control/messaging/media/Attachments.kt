package com.drarotec.control.messaging.media

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * End-to-end file send/receive over the blob service: encrypt → upload → [Attachment], and
 * (on receive) fetch → decrypt with digest check → a plaintext file.
 */
object Attachments {

    /** Caps we can check locally, before uploading. */
    class QuotaException(val free: Long) : IOException("account blob quota exhausted")
    class TooLargeException(val limit: Long) : IOException("attachment exceeds $limit bytes")

    /**
     * Encrypt [src], upload it for [recipientAccountIds], and return the descriptor. Checks the
     * encrypted size against the per-file cap and the free quota in [limits] locally, throwing
     * [TooLargeException] or [QuotaException]. Deletes the staged encrypted temp file.
     */
    fun upload(
        ctx: Context,
        client: BlobClient,
        auth: String,
        uid: String,
        src: File,
        mime: String,
        filename: String,
        mediaKind: String,
        recipientAccountIds: List<String>,
        viewOnce: Boolean = false,
        durationMs: Long = 0L,
        thumb: ByteArray? = null,
        waveform: IntArray? = null,
        limits: BlobClient.Limits? = null,
        onProgress: (Transfer) -> Unit = {},
    ): Attachment {
        // The descriptor records the plaintext size, while the limit checks below use the
        // encrypted size.
        val plainSize = src.length()
        // encryption adds 16 bytes to the plaintext size
        val cipherSize = plainSize + 16
        // With no limits, both checks are skipped. The per-file cap is tested first, so an
        // oversized file reports TooLargeException even when quota is also short.
        limits?.let {
            if (cipherSize > it.maxBlobBytes) throw TooLargeException(it.maxBlobBytes)
            if (cipherSize > it.freeBytes) throw QuotaException(it.freeBytes)
        }
        val key = MediaCrypto.randomKey()
        val iv = MediaCrypto.randomIv()
        // The staged ciphertext lives only for this call, and the finally block deletes it whether
        // encryption or upload succeeds or throws.
        val enc = MediaFiles.stageFile(ctx, uid)
        try {
            // The digest returned here travels in the descriptor so the receiver can verify the
            // download before trusting the decrypted bytes.
            val digest = MediaCrypto.encryptFile(src, enc, key, iv)
            val token = client.upload(enc, recipientAccountIds, auth) { done, total ->
                onProgress(Transfer(done, total))
            }
            return Attachment(token.blobId, key, iv, digest, plainSize, mime, filename, mediaKind,
                viewOnce, durationMs, thumb, waveform)
        } finally {
            enc.delete()
        }
    }

    /**
     * Download + verify + decrypt [att] to [target]; the downloaded encrypted file is deleted
     * after a successful decrypt.
     */
    fun download(
        ctx: Context,
        client: BlobClient,
        auth: String,
        uid: String,
        att: Attachment,
        target: File,
        onProgress: (Transfer) -> Unit = {},
    ): File {
        val enc = MediaFiles.downloadFile(ctx, uid)
        client.download(att.blobId, auth, enc) { done, total ->
            onProgress(Transfer(done, total))
        }
        MediaCrypto.decryptFile(enc, target, att.key, att.iv, att.digest)
        // This is reached only if decryptFile returns. A throw from download or decrypt leaves the
        // encrypted file in place.
        enc.delete()
        return target
    }
}

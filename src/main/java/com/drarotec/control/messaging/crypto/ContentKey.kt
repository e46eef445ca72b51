package com.drarotec.control.messaging.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The content layer: message content is sealed to a device's published P-256 key
 * (ephemeral ECDH + HKDF-SHA256 + AES-256-GCM) and opened with our private key.
 *
 * The private key lives in the Android keystore, bound to user authentication: after a
 * biometric or device-credential unlock it can be used for [AUTH_WINDOW_S] seconds, then
 * [open] fails with a `UserNotAuthenticatedException` until the user unlocks again.
 *
 * Wire: `{"v":1,"epk":<X.509 ephemeral key>,"iv":<12 bytes>,"ct":<ciphertext+tag>}`, all base64.
 */
object ContentKey {

    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "aegis_content_key"
    private const val CURVE = "secp256r1"
    private const val AUTH_WINDOW_S = 300
    private const val VERSION = 1
    private val INFO = "aegis-content-v1".toByteArray()

    @Volatile
    private var ready = false

    /** Whether this device can hold a content key (keystore key agreement needs Android 12). */
    val supported: Boolean
        get() = ready || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            Security.getProvider(KEYSTORE) != null &&
            runCatching { ensureAndGetPublicWire() }.isSuccess)

    /** Our public key (X.509 encoded), generated in the keystore on first use. */
    @Synchronized
    fun ensureAndGetPublicWire(): ByteArray {
        keyStore().getCertificate(ALIAS)?.let { ready = true; return it.publicKey.encoded }
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_AGREE_KEY)
                .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                    AUTH_WINDOW_S, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                .build()
        )
        return gen.generateKeyPair().public.encoded.also { ready = true }
    }

    /** Seal [plain] to the holder of [recipientPublicWire]. Needs no authentication. */
    fun seal(recipientPublicWire: ByteArray, plain: ByteArray): JsonObject {
        val their = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(recipientPublicWire))
        val eph = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(CURVE)) }.generateKeyPair()
        val epk = eph.public.encoded
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(eph.private)
            doPhase(their, true)
            generateSecret()
        }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, derive(secret, epk, recipientPublicWire), GCMParameterSpec(128, iv))
        cipher.updateAAD(epk)
        val ct = cipher.doFinal(plain)
        return JsonObject().apply {
            addProperty("v", VERSION)
            addProperty("epk", b64(epk))
            addProperty("iv", b64(iv))
            addProperty("ct", b64(ct))
        }
    }

    /** Open a sealed [wire] with our keystore key; throws when the auth window has run out. */
    fun open(wire: JsonObject): ByteArray {
        require(wire.get("v")?.asInt == VERSION) { "unknown content version" }
        val epk = ub64(wire.get("epk").asString)
        val iv = ub64(wire.get("iv").asString)
        val ks = keyStore()
        val priv = ks.getKey(ALIAS, null) as? PrivateKey ?: error("no content key")
        val ours: PublicKey = ks.getCertificate(ALIAS).publicKey
        val secret = KeyAgreement.getInstance("ECDH", KEYSTORE).run {
            init(priv)
            doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(epk)), true)
            generateSecret()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, derive(secret, epk, ours.encoded), GCMParameterSpec(128, iv))
        cipher.updateAAD(epk)
        return cipher.doFinal(ub64(wire.get("ct").asString))
    }

    /** HKDF-SHA256 (one block): salt is both public keys, so the key is bound to this pair. */
    private fun derive(secret: ByteArray, epk: ByteArray, recipient: ByteArray): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(epk + recipient, "HmacSHA256"))
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val okm = mac.doFinal(INFO + byteArrayOf(1))
        return SecretKeySpec(okm, "AES")
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun b64(v: ByteArray): String = Base64.encodeToString(v, Base64.NO_WRAP)
    private fun ub64(v: String): ByteArray = Base64.decode(v, Base64.NO_WRAP)
}

// Stand-in for the Android keystore on the JVM host (Robolectric has no "AndroidKeyStore" provider):
// a JCA provider of that name with KeyStore, KeyPairGenerator "EC", KeyGenerator "AES" and
// KeyAgreement "ECDH". Keys generated with a KeyGenParameterSpec are kept in memory under the spec's
// alias for the life of the JVM; the real crypto is done by the other installed providers. Keys bound to
// user authentication refuse use with UserNotAuthenticatedException while [StandInKeyStore.authExpired]
// is set (a test sets it to play an elapsed auth window, [StandInKeyStore.userAuthenticated] clears it).
// Install before the app runs: StandInKeyStore.install() (adds the provider last, as on a device).
package stubs.keystore

import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyAgreement
import javax.crypto.KeyAgreementSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StandInKeyStore : Provider(NAME, "1.0", "host stand-in for the Android keystore") {
    init {
        put("KeyStore.$NAME", StandInKeyStoreSpi::class.java.name)
        put("KeyPairGenerator.EC", StandInEcGenerator::class.java.name)
        put("KeyGenerator.AES", StandInAesGenerator::class.java.name)
        put("KeyAgreement.ECDH", StandInEcdh::class.java.name)
    }

    internal class Entry(val key: Key, val publicKey: PublicKey?, val created: Date = Date())

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val entries = ConcurrentHashMap<String, Entry>()

        /** While true, keys that need user authentication are refused. */
        @JvmStatic @Volatile
        var authExpired = false

        @JvmStatic
        fun userAuthenticated() { authExpired = false }

        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(StandInKeyStore())
        }
    }
}

/** The first provider of [service] other than the stand-in, as the JCA would pick it on a device. */
private fun other(service: String): Provider =
    Security.getProviders(service)?.firstOrNull { it.name != StandInKeyStore.NAME }
        ?: throw java.security.NoSuchAlgorithmException(service)

/** What the generators read from a KeyGenParameterSpec (by reflection: it lives in the app's class loader). */
private class SpecInfo(private val spec: AlgorithmParameterSpec) {
    private fun <T> get(name: String): T? =
        runCatching { @Suppress("UNCHECKED_CAST") (spec.javaClass.getMethod(name).invoke(spec) as T) }.getOrNull()
    val alias: String? = get("getKeystoreAlias")
    val keySize: Int = get<Int>("getKeySize") ?: -1
    val curve: AlgorithmParameterSpec? = get("getAlgorithmParameterSpec")
    val authRequired: Boolean = get<Boolean>("isUserAuthenticationRequired") ?: false
    val loader: ClassLoader? = spec.javaClass.classLoader
}

/** A keystore private key: the real key stays inside, as the keystore's handle does on a device. */
internal class StandInPrivateKey(
    val real: PrivateKey,
    private val authRequired: Boolean,
    private val loader: ClassLoader?,
) : PrivateKey {
    override fun getAlgorithm(): String = real.algorithm
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null

    fun unwrap(): PrivateKey {
        if (authRequired && StandInKeyStore.authExpired) {
            val cls = Class.forName("android.security.keystore.UserNotAuthenticatedException", true,
                loader ?: Thread.currentThread().contextClassLoader)
            throw cls.getConstructor(String::class.java).newInstance("User not authenticated") as Exception
        }
        return real
    }
}

/** The "certificate" of a key pair: carries its public key, as getCertificate(alias).publicKey is read. */
internal class StandInCertificate(private val pub: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = pub.encoded
    override fun getPublicKey(): PublicKey = pub
    override fun verify(key: PublicKey) { throw UnsupportedOperationException("stand-in certificate") }
    override fun verify(key: PublicKey, sigProvider: String?) { throw UnsupportedOperationException("stand-in certificate") }
    override fun toString(): String = "StandInCertificate(${pub.algorithm})"
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = StandInKeyStore.entries

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? =
        entries[alias]?.publicKey?.let { StandInCertificate(it) }
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    /** As on a device, an entry is read without a password (getEntry(alias, null)). */
    override fun engineGetEntry(alias: String, protParam: java.security.KeyStore.ProtectionParameter?): java.security.KeyStore.Entry? =
        when (val key = entries[alias]?.key) {
            is SecretKey -> java.security.KeyStore.SecretKeyEntry(key)
            is PrivateKey -> java.security.KeyStore.PrivateKeyEntry(key, engineGetCertificateChain(alias))
            else -> null
        }
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = StandInKeyStore.Entry(key, chain?.firstOrNull()?.publicKey)
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException("stand-in keystore")
    }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException("stand-in keystore")
    }
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.publicKey == cert.publicKey }?.key
    override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
}

/** EC pairs; with a KeyGenParameterSpec stored under its alias, otherwise plain software keys. */
class StandInEcGenerator : KeyPairGeneratorSpi() {
    private var spec: SpecInfo? = null
    private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")
    private var random: SecureRandom? = null

    override fun initialize(keysize: Int, random: SecureRandom?) {
        if (keysize != 256) throw java.security.InvalidParameterException("only P-256")
        this.random = random
    }

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        this.random = random
        val info = SpecInfo(params)
        if (info.alias != null) {
            spec = info
            curve = info.curve ?: ECGenParameterSpec("secp256r1")
        } else {
            spec = null
            curve = params
        }
    }

    override fun generateKeyPair(): KeyPair {
        val gen = KeyPairGenerator.getInstance("EC", other("KeyPairGenerator.EC"))
        if (random != null) gen.initialize(curve, random) else gen.initialize(curve)
        val pair = gen.generateKeyPair()
        val s = spec ?: return pair
        val priv = StandInPrivateKey(pair.private, s.authRequired, s.loader)
        StandInKeyStore.entries[s.alias!!] = StandInKeyStore.Entry(priv, pair.public)
        return KeyPair(pair.public, priv)
    }
}

/** AES keys, stored under the spec's alias. */
class StandInAesGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        random?.let { this.random = it }
        val info = SpecInfo(params)
        alias = info.alias
        if (info.keySize > 0) bits = info.keySize
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) {
        bits = keysize
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        alias?.let { StandInKeyStore.entries[it] = StandInKeyStore.Entry(key, null) }
        return key
    }
}

/** ECDH with a keystore key (auth checked) or a plain one, done by another provider. */
class StandInEcdh : KeyAgreementSpi() {
    private var delegate: KeyAgreement? = null

    private fun start(key: Key): KeyAgreement {
        val priv = (key as? StandInPrivateKey)?.unwrap() ?: key
        return KeyAgreement.getInstance("ECDH", other("KeyAgreement.ECDH")).also { it.init(priv); delegate = it }
    }

    override fun engineInit(key: Key, random: SecureRandom?) { start(key) }
    override fun engineInit(key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) { start(key) }
    override fun engineDoPhase(key: Key, lastPhase: Boolean): Key? = delegate!!.doPhase(key, lastPhase)
    override fun engineGenerateSecret(): ByteArray = delegate!!.generateSecret()
    override fun engineGenerateSecret(sharedSecret: ByteArray, offset: Int): Int =
        delegate!!.generateSecret(sharedSecret, offset)
    override fun engineGenerateSecret(algorithm: String): SecretKey = delegate!!.generateSecret(algorithm)
}

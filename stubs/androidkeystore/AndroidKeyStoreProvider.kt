// Stand-in for the device's Android key store, which exists only on a device: a java.security
// Provider named "AndroidKeyStore" with only what OfflinePinMac calls. Each generated key is random,
// kept in this process, and never shows its material (encoded is null), like a hardware-backed key;
// HmacSHA256 with it is a real HMAC. The host installs it where the device would have it
// (Security.addProvider(AndroidKeyStoreProvider())): the launcher and the tests, never the app.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.Mac
import javax.crypto.MacSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Generated keys land in one map shared by every Store and Generator in the process, so a key can
 * be found by alias only after generateKey ran in the same process, unlike the device store, which
 * keeps keys across restarts.
 */
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.HmacSHA256", Generator::class.java.name)
        put("Mac.HmacSHA256", HmacSha256::class.java.name)
        // Mac.getInstance("HmacSHA256") picks this provider only for its own keys.
        put("Mac.HmacSHA256 SupportedKeyClasses", StoredKey::class.java.name)
    }

    class StoredKey internal constructor(internal val secret: ByteArray) : SecretKey {
        override fun getAlgorithm() = "HmacSHA256"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Always null here, unlike the device store, which reports when an entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Imports always fail in this stub, whereas the device store can take a key given with
         * KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are generated in the store")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are generated in the store")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the store is not exported")
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            // Sizes under 256 bits, or an unset size, give 256 bits (32 bytes), and the spec's
            // purposes go unchecked; the device store accepts smaller HMAC sizes and enforces
            // purposes.
            val key = StoredKey(ByteArray(spec.keySize.coerceAtLeast(256) / 8).also(random::nextBytes))
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    class HmacSha256 : MacSpi() {
        private var mac: Mac? = null

        override fun engineGetMacLength() = 32
        override fun engineInit(key: Key?, params: AlgorithmParameterSpec?) {
            val stored = key as? StoredKey ?: throw InvalidKeyException("not a key of this store")
            mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(stored.secret, "HmacSHA256")) }
        }
        override fun engineUpdate(input: Byte) = checkNotNull(mac).update(input)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int) = checkNotNull(mac).update(input, offset, len)
        override fun engineDoFinal(): ByteArray = checkNotNull(mac).doFinal()
        override fun engineReset() { mac?.reset() }
    }

    private companion object {
        val keys = ConcurrentHashMap<String, StoredKey>()
    }
}

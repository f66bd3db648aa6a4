// Stand-in for the device's Android Keystore, which Robolectric (the host here) lacks: a JCA
// provider named "AndroidKeyStore" that generates AES keys for a KeyGenParameterSpec alias and keeps
// them in this process. The launcher and the tests install it before the app starts.
package org.elderel.stubs.host

import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    /**
     * Keys last only as long as this process, unlike the device keystore, which keeps them.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Replaces any earlier copy, so the provider's classes are always those of the running sandbox. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(object : Provider(NAME, "1.0", "Android Keystore stand-in") {
            init {
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: java.security.KeyStore.LoadStoreParameter?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Gives the current time, not the key's creation time as the device keystore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        // The spec is android.security.keystore.KeyGenParameterSpec; only its alias matters here.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Other spec settings, such as purposes and key size, are ignored; the device keystore
            // enforces them.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(32).also(random::nextBytes)
            // getEncoded exposes these bytes; a device keystore key returns null.
            return SecretKeySpec(bytes, "AES").also { keys[checkNotNull(alias)] = it }
        }
    }

    private const val NAME = "AndroidKeyStore"
}

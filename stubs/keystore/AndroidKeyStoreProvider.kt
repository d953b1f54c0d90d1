// Stand-in for the device's Android Keystore, which can't be had here: a provider named
// AndroidKeyStore that keeps AES keys in memory, made by the JDK's own generator. Like a device
// with no StrongBox, it refuses a spec that asks for one. What the module doesn't call, it refuses.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
  private val secretKeys = ConcurrentHashMap<String, SecretKey>()

  init {
    serve("KeyStore", NAME) { Store() }
    serve("KeyGenerator", "AES") { Generator() }
  }

  private fun serve(type: String, algorithm: String, create: () -> Any) =
    putService(object : Service(this, type, algorithm, type, null, null) {
      override fun newInstance(constructorParameter: Any?) = create()
    })

  private inner class Store : KeyStoreSpi() {
    // Stream and password are ignored here, whereas the platform keystore rejects a non-null
    // stream on load.
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
      secretKeys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineGetKey(alias: String, password: CharArray?) = refuse()
    override fun engineGetCertificateChain(alias: String) = refuse()
    override fun engineGetCertificate(alias: String) = refuse()
    override fun engineGetCreationDate(alias: String) = refuse()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = refuse()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = refuse()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = refuse()
    override fun engineDeleteEntry(alias: String) = refuse()
    override fun engineAliases() = refuse()
    override fun engineContainsAlias(alias: String) = refuse()
    override fun engineSize() = refuse()
    override fun engineIsKeyEntry(alias: String) = refuse()
    override fun engineIsCertificateEntry(alias: String) = refuse()
    override fun engineGetCertificateAlias(cert: Certificate) = refuse()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = refuse()
  }

  private inner class Generator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    /**
     * Only the StrongBox flag, alias and key size are read. The platform keystore enforces the
     * spec's purposes, block modes and paddings; this generator does not.
     */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      if (spec.isStrongBoxBacked) throw InvalidAlgorithmParameterException("No StrongBox here")
    }
    override fun engineInit(random: SecureRandom?) = refuse()
    override fun engineInit(keysize: Int, random: SecureRandom?) = refuse()
    override fun engineGenerateKey(): SecretKey {
      val generator = KeyGenerator.getInstance("AES", "SunJCE")
      generator.init(spec.keySize)
      // The key is a plain JDK AES key whose bytes can be read, unlike platform keystore keys,
      // whose material never leaves the keystore.
      return generator.generateKey().also { secretKeys[spec.keystoreAlias] = it }
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    private fun refuse(): Nothing = throw UnsupportedOperationException("Not served by this stand-in")

    /** Installs a new, empty keystore, as the platform does at start. */
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}

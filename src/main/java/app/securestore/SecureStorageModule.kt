/*
 * Exposes a native module named TkSecureStorage that keeps string values encrypted in one JSON
 * file in the app's no-backup directory. Each function reads the whole file into a JSONObject,
 * changes it and writes all of it back. Values are sealed with AES/GCM under a single Android
 * Keystore key that is created on first use. Each stored value is the base64 IV and ciphertext
 * joined by RecordCodec. getItem turns any decryption failure into null.
 */
package app.securestore

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureStorageModule : Module() {
  /**
   * Keep both names stable: changing the alias makes a new key that cannot decrypt old records,
   * and changing the file name leaves the old entries unread.
   */
  private val keyAlias = "tk_secure_storage_v1"
  private val fileName = "tk_secure_store.dat"

  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // MARK: - Module definition
  override fun definition() = ModuleDefinition {
    Name("TkSecureStorage")

    // Replaces any earlier value for the key; errors from encrypt are not caught here, so they
    // reach the caller.
    Function("setItem") { key: String, value: String ->
      val store = readJson()
      store.put(key, encrypt(value))
      writeJson(store)
    }

    Function("getItem") { key: String ->
      val store = readJson()
      if (!store.has(key)) {
        return@Function null
      }
      try {
        return@Function decrypt(store.getString(key))
      } catch (e: KeyPermanentlyInvalidatedException) {
        // The Keystore key can no longer be used: drop the stored file.
        deleteFile()
        return@Function null
      } catch (e: GeneralSecurityException) {
        // A malformed record, or one that fails the GCM tag check, reads as missing but stays in
        // the file.
        return@Function null
      }
    }

    Function("removeItem") { key: String ->
      val store = readJson()
      if (store.has(key)) {
        store.remove(key)
        writeJson(store)
      }
    }

    Function("clear") {
      deleteFile()
    }
  }

  // MARK: - Encrypt / decrypt (AES/GCM, "ivB64:ctB64")
  @Throws(IOException::class, GeneralSecurityException::class)
  private fun encrypt(plaintext: String): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
    // The cipher chooses a fresh IV at init, so it must be read back and stored beside the
    // ciphertext.
    val iv = cipher.iv
    val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    return RecordCodec.pack(encodeBase64(iv), encodeBase64(ciphertext))
  }

  @Throws(IOException::class, GeneralSecurityException::class)
  private fun decrypt(stored: String): String {
    val parts = RecordCodec.unpack(stored)
      ?: throw GeneralSecurityException("TkSecureStorage: malformed record")

    val iv = decodeBase64(parts.first)
    val ciphertext = decodeBase64(parts.second)

    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The 128-bit tag length must match the tag length used when encrypting.
    val spec = GCMParameterSpec(128, iv)
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), spec)
    val plaintext = cipher.doFinal(ciphertext)
    return String(plaintext, Charsets.UTF_8)
  }

  // MARK: - Keystore
  @Throws(IOException::class, GeneralSecurityException::class)
  private fun getOrCreateKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)

    // A missing alias gives null here, which falls through to key creation.
    val existing = keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry
    if (existing != null) {
      return existing.secretKey
    }

    // createKey returns null on any failure, such as a device without StrongBox, so a second
    // attempt is made without it.
    val key = createKey(useStrongBox = true)
    if (key != null) {
      return key
    }
    // Fall back to a key that is not StrongBox-backed.
    return createKey(useStrongBox = false)
      ?: throw GeneralSecurityException("TkSecureStorage: could not generate a key")
  }

  private fun createKey(useStrongBox: Boolean): SecretKey? {
    return try {
      val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
      val builder = KeyGenParameterSpec.Builder(
        keyAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)

      // Below API P the StrongBox flag is skipped, so the first attempt already makes an ordinary
      // key.
      if (useStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        builder.setIsStrongBoxBacked(true)
      }

      keyGen.init(builder.build())
      keyGen.generateKey()
    } catch (e: Exception) {
      null
    }
  }

  // MARK: - JSON file store
  private fun storeFile(): File {
    return File(context.noBackupFilesDir, fileName)
  }

  private fun readJson(): JSONObject {
    return try {
      val file = storeFile()
      // A missing, unreadable or unparsable file gives an empty object, so the next write keeps
      // only the new entry.
      if (!file.exists()) JSONObject() else JSONObject(file.readText(Charsets.UTF_8))
    } catch (e: Exception) {
      JSONObject()
    }
  }

  private fun writeJson(store: JSONObject) {
    // Overwrites the whole file with the serialized store.
    storeFile().writeText(store.toString(), Charsets.UTF_8)
  }

  private fun deleteFile() {
    val file = storeFile()
    if (file.exists()) {
      file.delete()
    }
  }

  // MARK: - Base64 helpers (no line wrapping)
  private fun encodeBase64(data: ByteArray): String {
    return Base64.encodeToString(data, Base64.NO_WRAP)
  }

  private fun decodeBase64(string: String): ByteArray {
    // Decoding uses the same NO_WRAP flag as encoding, so the two stay symmetric.
    return Base64.decode(string, Base64.NO_WRAP)
  }
}

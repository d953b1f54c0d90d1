/*
 * Exercises the TkSecureStorage module against the in-memory keystore from
 * keystore.AndroidKeyStoreProvider and the store file in noBackupFilesDir. Each storage() call
 * builds a new module, so a value read back through a new instance must have come from the file
 * rather than from memory. The tests check that the file holds only packed base64 IV and
 * ciphertext pairs with no plaintext, that removing and clearing work, and that damaged records or
 * an unparsable file read as null.
 */
package app.securestore

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageModuleTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val file = File(context.noBackupFilesDir, "tk_secure_store.dat")

  private fun storage(context: Context? = this.context) = AppContext(context).modules().getValue("TkSecureStorage")

  /**
   * Installs an empty keystore before each test, so keys never carry over from an earlier test.
   */
  @Before
  fun installKeystore() = AndroidKeyStoreProvider.install()

  @Test
  fun valuesAreStoredEncryptedAndReadBack() {
    storage().call("setItem", "a", "first secret")
    storage().call("setItem", "b", "second secret")
    val reloaded = storage()
    assertEquals("first secret", reloaded.call("getItem", "a"))
    assertEquals("second secret", reloaded.call("getItem", "b"))
    assertNull(reloaded.call("getItem", "c"))
    val text = file.readText()
    assertFalse(text.contains("secret"))
    val store = JSONObject(text)
    for (key in listOf("a", "b")) {
      assertTrue(store.getString(key).matches(Regex("[A-Za-z0-9+/]+=*:[A-Za-z0-9+/]+=*")))
    }
  }

  @Test
  fun removeItemAndClear() {
    val storage = storage()
    storage.call("setItem", "a", "1")
    storage.call("setItem", "b", "2")
    storage.call("removeItem", "a")
    // Removing a key that was never set must not throw.
    storage.call("removeItem", "missing")
    assertEquals(null to "2", storage.call("getItem", "a") to storage.call("getItem", "b"))
    storage.call("clear")
    assertNull(storage.call("getItem", "b"))
    storage.call("setItem", "c", "3")
    assertEquals("3", storage.call("getItem", "c"))
  }

  @Test
  fun damagedStoresReadAsAbsent() {
    val storage = storage()
    storage.call("setItem", "a", "1")
    val (iv, ciphertext) = RecordCodec.unpack(JSONObject(file.readText()).getString("a"))!!
    // Replacing the first base64 character always changes the first ciphertext byte, so the record
    // no longer decrypts.
    val tampered = RecordCodec.pack(iv, (if (ciphertext[0] == 'A') "B" else "A") + ciphertext.drop(1))
    file.writeText(JSONObject().put("a", tampered).toString())
    assertNull(storage.call("getItem", "a"))
    // A record that fails to decrypt stays in the file instead of being deleted.
    assertEquals(tampered, JSONObject(file.readText()).getString("a"))

    file.writeText("not json")
    assertNull(storage.call("getItem", "a"))

    // With no React context, the module throws ReactContextLost instead of writing.
    assertThrows(Exceptions.ReactContextLost::class.java) { storage(null).call("setItem", "a", "1") }
  }
}

/*
 * Drives the TkIxviZo module through the Expo host in stubs and checks that the window carries
 * FLAG_SECURE, and isProtected returns true, while at least one acquired key is still held.
 * Releasing one of two keys keeps protection on, and releasing the last one turns it off.
 */
package app.ixvizo

import android.app.Activity
import android.view.WindowManager
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IxviZoModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Reads the secure flag straight from the window's layout attributes.
   */
  private fun windowSecure() = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0

  @Test
  fun windowIsSecureWhileAnyKeyIsHeld() {
    val module = AppContext(activity, ActivityProvider(activity)).modules().getValue("TkIxviZo")
    module.call("acquire", "a")
    module.call("acquire", "b")
    module.call("release", "a")
    assertEquals(true to true, windowSecure() to module.call("isProtected"))
    module.call("release", "b")
    assertEquals(false to false, windowSecure() to module.call("isProtected"))

    // Acquiring the same key twice counts once, so a single release clears protection.
    module.call("acquire", "a")
    module.call("acquire", "a")
    module.call("release", "a")
    assertEquals(false to false, windowSecure() to module.call("isProtected"))
  }

  @Test
  fun keysAreFollowedWithNoCurrentActivity() {
    // With no current activity there is no window to flag, yet isProtected still follows the held
    // keys.
    val module = AppContext(activity, ActivityProvider(null)).modules().getValue("TkIxviZo")
    module.call("acquire", "a")
    assertEquals(true, module.call("isProtected"))
    module.call("release", "a")
    assertEquals(false, module.call("isProtected"))
  }
}

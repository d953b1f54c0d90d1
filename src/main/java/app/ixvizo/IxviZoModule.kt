/*
 * Turns FLAG_SECURE on for the current activity while any caller holds a string key. Acquire and
 * release edit a shared key set under its lock, then recompute the flag and apply it on the UI
 * thread.
 */
package app.ixvizo

import android.app.Activity
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class IxviZoModule : Module() {
  // Set of in-flight protection keys. When non-empty the activity window gets
  // FLAG_SECURE (blocks screenshots + recents thumbnails). Empty set → flag
  // is cleared.
  private val protectedKeys = mutableSetOf<String>()

  private fun postSecureFlagUpdate() {
    // With no current activity the update is dropped until the next acquire or release.
    val activity = appContext.activityProvider?.currentActivity ?: return
    val secure = synchronized(protectedKeys) { protectedKeys.isNotEmpty() }
    activity.runOnUiThread { setWindowSecure(secure, activity) }
  }

  private fun setWindowSecure(secure: Boolean, activity: Activity) {
    if (secure) {
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("TkIxviZo")

    // Keys are not counted, so repeated acquires of one key are undone by a single release.
    AsyncFunction("acquire") { key: String ->
      synchronized(protectedKeys) { protectedKeys.add(key) }
      postSecureFlagUpdate()
    }

    AsyncFunction("release") { key: String ->
      synchronized(protectedKeys) { protectedKeys.remove(key) }
      postSecureFlagUpdate()
    }

    Function("isProtected") {
      synchronized(protectedKeys) { protectedKeys.isNotEmpty() }
    }
  }
}

// Stand-in for the Expo modules runtime, the host program that loads these modules; it can't be
// had here. It loads the modules that expo-module.config.json lists and calls them by name, as JS would.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject

class ActivityProvider(val currentActivity: Activity?)

class AppContext(val reactContext: Context?, val activityProvider: ActivityProvider? = null) {
  /** Creates each Android module that [config] lists and hands it out by its definition's name. */
  fun modules(config: File = File("expo-module.config.json")): Map<String, ModuleDefinition> {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    return (0 until classes.length()).map {
      val module = Class.forName(classes.getString(it)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      module.definition()
    }.associateBy { it.name }
  }
}

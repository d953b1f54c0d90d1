// Stand-in for the Expo modules runtime's module classes (see expo/modules/kotlin/AppContext.kt).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  lateinit var name: String
  private val functions = mutableMapOf<String, Function<Any?>>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: Function<Any?>) {
    functions[name] = body
  }

  // Runs at once on the caller's thread: this host has no promises.
  fun AsyncFunction(name: String, body: Function<Any?>) = Function(name, body)

  /** Calls the function named [name] with [args], as JS would. */
  @Suppress("UNCHECKED_CAST")
  fun call(name: String, vararg args: Any?): Any? {
    val body = functions.getValue(name)
    // Only functions taking zero to two arguments are handled, and arguments reach the body
    // unconverted, whereas the Expo runtime converts JS values to the declared parameter types.
    return when (args.size) {
      0 -> (body as () -> Any?)()
      1 -> (body as (Any?) -> Any?)(args[0])
      else -> (body as (Any?, Any?) -> Any?)(args[0], args[1])
    }
  }
}

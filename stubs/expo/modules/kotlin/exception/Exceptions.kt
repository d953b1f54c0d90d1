// Stand-in for the Expo modules runtime's exceptions (see expo/modules/kotlin/AppContext.kt).
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}

/* Stand-in for the Expo host's exceptions (stubs/): not Expo's code. */
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : IllegalStateException("The React context has been lost")
}

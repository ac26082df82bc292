/*
 * Stand-in for the Expo host (stubs/): not Expo's code. The JavaScript promise that an
 * AsyncFunction settles; the host reads it back once the module has resolved it.
 */
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
}

/** The host's side of a promise: settled once, then holds the value JavaScript would see. */
class HostPromise : Promise {
    @Volatile var settled = false
        private set
    @Volatile var value: Any? = null
        private set

    override fun resolve(value: Any?) {
        if (settled) return
        this.value = value
        settled = true
    }
}

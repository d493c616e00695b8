/*
 * Wraps a callback that job code invokes to poll for cancellation; NOOP's callback does nothing.
 */
package jetbrains.jetpass.userManagement.userJob

class CancellationToken(private val checkCanceled: () -> Unit) {
    companion object {
        val NOOP: CancellationToken
            get() = CancellationToken {}
    }

    fun checkCanceled() {
        checkCanceled.invoke()
    }
}

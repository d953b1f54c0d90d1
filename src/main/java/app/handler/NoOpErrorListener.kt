/*
 * An ErrorListener that drops each reported error and always reports itself as disabled.
 */
package app.handler

import reference.ErrorReference

class NoOpErrorListener : ErrorListener {
    override fun onError(reference: ErrorReference, e: Throwable?) {
        // Errors are intentionally ignored
    }

    override fun isEnabled(): Boolean {
        return false
    }
}

/*
 * Defines how code reports an error with its origin to a listener that can say it is switched off.
 */
package app.handler

import reference.ErrorReference

/**
 * Receives the errors reported under an [ErrorReference].
 */
interface ErrorListener {
    fun onError(reference: ErrorReference, e: Throwable?)

    fun isEnabled(): Boolean
}

/*
 * Checks that NoOpErrorListener takes errors, including a null throwable, without throwing, and
 * reports itself as disabled.
 */
package app.handler

import org.junit.Assert.assertFalse
import org.junit.Test
import reference.ErrorReference

class NoOpErrorListenerTest {
  @Test
  fun discardsErrorsAndIsDisabled() {
    val listener: ErrorListener = NoOpErrorListener()
    listener.onError(ErrorReference(), IllegalStateException("ignored"))
    listener.onError(ErrorReference(), null)
    assertFalse(listener.isEnabled())
  }
}

/*
 * Lets a plain String callback resume a suspended coroutine with a successful result.
 */
package app.core

import kotlin.coroutines.Continuation

class ContinuationResumer(private val continuation: Continuation<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        continuation.resumeWith(Result.success(value))
    }
}

/*
 * Turns the callback-based pay page request into a suspend call, resuming the caller with the
 * string the helper hands back.
 */
package payment

import api.ApiRequest
import core.PaymentHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class PayPageFetchCoroutine(private val viewModel: PgV2ViewModel) {
    /**
     * The continuation can be resumed only once, so the helper must invoke its callback at most
     * once.
     */
    suspend operator fun invoke(): String = suspendCoroutine { continuation ->
        val objectFactory = viewModel.objectFactory
        PaymentHelper.call(
            objectFactory, ApiRequest.PayPageRequest(objectFactory)
        ) { continuation.resume(it) }
    }
}

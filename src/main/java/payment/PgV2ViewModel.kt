/*
 * Runs the v2 payment request and, when the payment mode is pay page, a pay page fetch at the same
 * time, then publishes the outcome through PaymentBaseViewModel. onApiCallStarted launches both on
 * an IO dispatcher and waits for the payment first. Only on success does it wait for the pay page
 * label, which it writes into payPageContext before calling onApiSuccess. parseResponse then reads
 * flat paymentModeType, intentUrl and redirectUrl fields and hands that same payPageContext to a
 * redirect response. Cancelling viewModelJob in onCleared stops work still running.
 */
package payment

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import jmjou.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.log.AppLog
import model.JsonBacked
import paypage.PayPageContext
import pgv2.SdkJsonObject
import request.B2bPgV2Request
import response.ApiResponse

internal class PgV2ViewModel(
    objectFactory: ObjectFactory,
    bundle: Bundle?,
) : PaymentBaseViewModel(objectFactory, bundle) {

    /**
     * Construction expects the bundle to hold a "request" parcel of this type.
     */
    internal val request: B2bPgV2Request = bundle?.getParcelable<B2bPgV2Request>("request")!!

    private val viewModelJob = Job()
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)
    private val payPageContext = PayPageContext()

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

    override fun onApiCallStarted() {
        super.onApiCallStarted()

        // The payment call and, in pay page mode, the pay page fetch run in parallel.
        viewModelScope.launch(Dispatchers.IO) {
            val apiRequestDeferred = async {
                PgPaymentApiCoroutine(this@PgV2ViewModel)()
            }
            val payPageDeferred = if (request.paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name) {
                async {
                    PayPageFetchCoroutine(this@PgV2ViewModel)()
                }
            } else {
                null
            }
            val response = apiRequestDeferred.await()
            if (response.isSuccess) {
                AppLog.info("PgV2Vm", "api call success", null)
            } else {
                AppLog.info("PgV2Vm", "api call failure", null)
                // On failure the response body is passed as the error text, and the pay page
                // result is not awaited.
                onApiFailure(response.responseBody, response.responseCode)
                return@launch
            }
            if (payPageDeferred == null) {
                onApiSuccess(response.responseBody)
                return@launch
            }
            // The label must be set before onApiSuccess, because parseResponse runs inside it and
            // returns this same payPageContext for redirects; a null label leaves the context as
            // created.
            val label = payPageDeferred.await()
            if (label != null) {
                AppLog.info("PgV2Vm", "updating pay page context", null)
                payPageContext.setLabel(label)
                // A missing "flowId" entry becomes an empty string.
                payPageContext.setFlowId((objectFactory.get("flowId") as String?) ?: "")
            }
            onApiSuccess(response.responseBody)
        }
    }

    override fun parseResponse(responseBody: String?): ApiResponse {
        val body = JsonBacked.fromJsonString(responseBody, objectFactory = objectFactory, SdkJsonObject::class.java) ?: return ApiResponse.RequestParseErrorResponse(responseBody)
        // The match ignores case, and a null mode simply fails it.
        return if ("UPI_COLLECT".equals(body.get("paymentModeType") as String?, true)) {
            ApiResponse.EmptyResponse
        } else {
            val url = body.get("intentUrl") as String?
            if (!url.isNullOrBlank()) {
                ApiResponse.IntentResponse(url, openIntentWithApp ?: "")
            } else {
                val redirectUrl = body.get("redirectUrl") as String?
                if (!redirectUrl.isNullOrBlank()) {
                    ApiResponse.WebUrlResponse(redirectUrl, payPageContext)
                } else {
                    ApiResponse.RequestParseErrorResponse(responseBody)
                }
            }
        }
    }

    companion object {
        @JvmField
        var requestCounter: Int = 0
    }

    class PgV2ViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not inspected; every call builds a new PgV2ViewModel from the stored
         * bundle.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PgV2ViewModel(objectFactory, bundle) as T
        }
    }
}

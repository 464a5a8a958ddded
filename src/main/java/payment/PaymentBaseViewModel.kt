/*
 * Holds the state and callbacks shared by the payment view models. Subclasses start a call in
 * onApiCallStarted and route the outcome to onApiSuccess or onApiFailure. Each of these tracks an
 * analytics event and publishes an ApiResult on resultLiveData, then posts false to
 * loadingLiveData. On success the body is turned into an ApiResponse by the subclass's
 * parseResponse.
 */
package payment

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import payments.strategy.ApiServiceStrategy
import jmjou.ObjectFactory
import analytics.AnalyticsTracker
import model.SdkContext
import response.ApiResponse
import response.ApiResult

internal abstract class PaymentBaseViewModel(
    internal val objectFactory: ObjectFactory,
    bundle: Bundle?,
) : ViewModel() {

    internal val sdkHelper: ApiServiceStrategy = objectFactory.get(ApiServiceStrategy::class.java)
    internal val openIntentWithApp: String? = bundle?.getString("openIntentWithApp")
    internal val sdkContext: SdkContext? = bundle?.getParcelable("sdk_context")

    /**
     * Holds the raw body of the latest successful reply; failures leave it unchanged.
     */
    internal var lastResponseBody: String? = null

    val resultLiveData = MutableLiveData<ApiResult>()

    val loadingLiveData = MutableLiveData(false)

    internal abstract fun parseResponse(responseBody: String?): ApiResponse

    /**
     * Overrides must call super so the start event is tracked before the request goes out.
     */
    @CallSuper
    internal open fun onApiCallStarted() {
        AnalyticsTracker.track(
            "B2B_PG_API_CALL_STARTED",
            null
        )
    }

    internal fun onApiSuccess(responseBody: String?) {
        lastResponseBody = responseBody

        AnalyticsTracker.track(
            "B2B_PG_API_CALL_SUCCESS",
            null
        )

        // postValue lets this run on a network or IO thread, and the result is queued before
        // loading is cleared.
        resultLiveData.postValue(ApiResult.B2BApiResult(parseResponse(responseBody)))
        loadingLiveData.postValue(false)
    }

    internal fun onApiFailure(
        error: String?,
        responseCode: Int,
    ) {
        val context = sdkHelper.objectFactory.getContext()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true
        // Without a connected network the server error is replaced by a fixed message. Otherwise a
        // null error becomes generic text, so code 503 gives "Something went wrong: 503".
        val errorMessage = if (isConnected) error ?: "Something went wrong: $responseCode" else "Network unavailable."

        AnalyticsTracker.track(
            "B2B_PG_API_CALL_FAILED",
            mapOf(
                "responseCode" to responseCode.toString(),
                "error" to errorMessage,
            )
        )
        resultLiveData.postValue(ApiResult.B2BApiResult(ApiResponse.ApiFailureResponse(responseCode, errorMessage)))
        loadingLiveData.postValue(false)
    }

    companion object {
        /**
         * Static for Java callers; it records why an app intent could not be opened, along with
         * the target package.
         */
        @JvmStatic
        internal fun sendIntentFailedEvent(
            intentUri: String?,
            packageName: String?,
            failureReason: String,
        ) {
            AnalyticsTracker.track(
                "B2B_PG_OPEN_APP_FOR_INTENT_FAILED",
                mapOf(
                    "intentUri" to intentUri,
                    "targetPackageName" to packageName,
                    "failureReason" to failureReason,
                )
            )
        }
    }
}

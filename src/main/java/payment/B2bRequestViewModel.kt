/*
 * Builds a B2B payment request from the bundled B2BPGRequest and turns the server's reply into an
 * ApiResponse for the screen. onApiCallStarted posts the JSON body and passes this object as the
 * callback. onSuccess and onFailure hand the reply to the shared handlers in PaymentBaseViewModel,
 * which call parseResponse and publish the result through its LiveData. parseResponse reads
 * data.instrumentResponse and picks, in order, a collect flow, an app intent, a redirect page or a
 * parse error.
 */
package payment

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.api.B2BPGRequest
import jmjou.ObjectFactory
import model.JsonBacked
import model.JsonBacked.Companion.getOrNull
import app.network.ResponseCallback
import org.json.JSONObject
import payload.PaymentRequestJson
import payload.PaymentResponseJson
import paypage.PayPageContext
import response.ApiResponse
import url.UrlBuilder

internal class B2bRequestViewModel(
    objectFactory: ObjectFactory,
    bundle: Bundle?,
) : PaymentBaseViewModel(objectFactory, bundle), ResponseCallback {

    /**
     * Read once from the "request" parcel, and onApiCallStarted dereferences it, so the bundle is
     * expected to carry it.
     */
    private val b2bRequest: B2BPGRequest? = bundle?.getParcelable("request")

    override fun onApiCallStarted() {
        super.onApiCallStarted()

        // A null apiUrl falls back to the default pay path, which is appended after the
        // "/apis/hermes" segment.
        val apiUrl = b2bRequest!!.apiUrl ?: "/pg/v1/pay"
        val api = UrlBuilder.buildUrl(sdkHelper.objectFactory, "/apis/hermes", apiUrl)
        val requestJson = sdkHelper.objectFactory.get(PaymentRequestJson::class.java)

        // The body carries "request" only when data is present, and "sdkContext" only when the
        // bundle supplied one.
        b2bRequest.data?.let {
            requestJson.put("request", it)
        }
        sdkContext?.let { requestJson.put("sdkContext", it.toJsonObject()) }
        val body = requestJson.toJsonString()

        sdkHelper.apiService.post(
            url = api,
            headers = b2bRequest.headersMap,
            body = body,
            callback = this,
        )
    }

    override fun onSuccess(responseBody: String?) {
        onApiSuccess(responseBody)
    }

    override fun onFailure(
        error: String?,
        responseCode: Int,
    ) {
        onApiFailure(error, responseCode)
    }

    override fun parseResponse(responseBody: String?): ApiResponse {
        val body = JsonBacked.fromJsonString(responseBody, objectFactory = objectFactory, PaymentResponseJson::class.java) ?: return ApiResponse.RequestParseErrorResponse(responseBody)
        val data = body.get("data") as JSONObject?
        val instrumentResponse = data.getOrNull<JSONObject?>("instrumentResponse")

        // Only an explicit false fails here, so a missing "success" field falls through to the
        // instrument checks.
        val isSuccess = body.get("success") as Boolean?

        return if (isSuccess == false) {
            ApiResponse.RequestParseErrorResponse(responseBody)
        } else {
            // Kotlin's nullable equals with ignoreCase returns false for a null type, so a missing
            // type goes on to the intentUrl check; "upi_collect" also matches.
            if (instrumentResponse.getOrNull<String?>("type").equals("UPI_COLLECT", true)) {
                ApiResponse.EmptyResponse
            } else {
                val intentUrl = instrumentResponse.getOrNull<String?>("intentUrl")
                if (!intentUrl.isNullOrBlank()) {
                    ApiResponse.IntentResponse(intentUrl, openIntentWithApp ?: "")
                } else {
                    val redirectInfo = instrumentResponse.getOrNull<JSONObject?>("redirectInfo")
                    val redirectUrl = redirectInfo.getOrNull<String?>("url")
                    if (!redirectUrl.isNullOrBlank()) {
                        ApiResponse.WebUrlResponse(redirectUrl, PayPageContext())
                    } else {
                        ApiResponse.RequestParseErrorResponse(responseBody)
                    }
                }
            }
        }
    }

    class B2bRequestViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return B2bRequestViewModel(objectFactory, bundle) as T
        }
    }
}

/*
 * Sends the SDK pay request for the view model's current payment and returns the raw network
 * response. It builds an authorization header from the request token, picks the endpoint from the
 * payment mode, and sends a JSON body holding the payment mode and the SDK context. Every
 * collaborator is taken from the view model's object factory, so that factory must supply the SDK
 * context, HTTP client and JSON holder.
 */
package payment

import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import app.network.NetworkConfig
import app.log.AppLog
import model.SdkContext
import app.network.HttpRequestBuilder
import network.NetworkClient
import app.network.NetworkResponseV2
import org.json.JSONObject
import model.JsonBacked
import url.UrlBuilder
import vallatix.SdkConfig

internal class PgPaymentApiCoroutine(private val viewModel: PgV2ViewModel) {
    suspend operator fun invoke(): NetworkResponseV2 {
        val objectFactory = viewModel.objectFactory
        val b2bPgV2Request = viewModel.request

        val sdkContext = objectFactory[SdkContext::class.java]
        AppLog.info("APIHelperV2", "starting pg payment api call", null)

        val headers = mutableMapOf<String, String>()
        val oAuthEnabled = SdkConfig.isOAuth(objectFactory)
        // The prefix carries its trailing space, so the token is appended directly, giving "Bearer
        // <token>" or "O-Bearer <token>".
        val authorization = if (oAuthEnabled) "O-Bearer " else "Bearer "
        headers["Authorization"] = authorization + b2bPgV2Request.token

        val httpRequestBuilder: NetworkClient = objectFactory[HttpRequestBuilder::class.java]

        // Only a mode string equal to the PAY_PAGE enum name routes to checkout, so PAY_PAGE gives
        // "/checkout/v2/sdk/pay" and any other value gives "/payments/v2/sdk/pay".
        val path = if (b2bPgV2Request.paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name) {
            "/checkout"
        } else {
            "/payments"
        }

        val payPaymentPath = path + "/v2/sdk/pay"
        val prefixPath = NetworkConfig.getB2bPgApiSubPath(objectFactory)

        val url = UrlBuilder.buildUrl(objectFactory, prefixPath, payPaymentPath)

        val jsonBacked = objectFactory[JsonBacked::class.java]
        // The stored mode JSON is parsed here, so malformed text throws JSONException out of this
        // call.
        jsonBacked.put("paymentMode", JSONObject(b2bPgV2Request.paymentModeJson))
        jsonBacked.put("sdkContext", sdkContext.toJsonObject())

        val data = jsonBacked.toJsonString()

        // The response is returned unchecked, leaving the caller to interpret its status.
        return httpRequestBuilder.execute(url, data, headers, false)
    }
}

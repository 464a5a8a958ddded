/*
 * Posts the saved-instruments request for a user. The payload, taken from the user's
 * ObjectFactory, carries mappingId, flowId and the SDK context JSON. The URL joins the B2B PG
 * sub-path with the saved-instruments path, and the NetworkService posts it with an Authorization
 * header and logging off.
 */
package velriren

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import jmjou.ObjectFactory
import app.network.NetworkConfig
import app.network.NetworkResponseV2
import app.network.NetworkService
import model.SdkContext
import url.UrlBuilder
import vallatix.SdkConfig
import vallatix.SavedInstrumentsPayload
import app.log.AppLog

internal suspend fun fetchSavedInstruments(userAccount: PhonePeUserAccount, mappingId: String): NetworkResponseV2 {
    val token = userAccount.authToken
    val objectFactory: ObjectFactory = userAccount.objectFactory
    val requestInput = objectFactory.get(SavedInstrumentsPayload::class.java)
    requestInput.put("mappingId", mappingId)
    // A missing flowId is sent as an empty string rather than left out.
    requestInput.put("flowId", (objectFactory.get("flowId") as String?) ?: "")
    requestInput.put("sdkContext", objectFactory.get(SdkContext::class.java).toJsonObject())
    AppLog.info("APIHelperV2", "starting get instruments api call", null)
    val url =
        UrlBuilder.buildUrl(
            objectFactory,
            NetworkConfig.getB2bPgApiSubPath(objectFactory),
            "/payments/v2/sdk/saved-instruments",
        )
    // With OAuth enabled, the header reads "O-Bearer <token>"; otherwise it reads "Bearer
    // <token>".
    val authorizationValue = if (SdkConfig.isOAuth(objectFactory)) {
        "O-Bearer $token"
    } else {
        "Bearer $token"
    }
    val headers =
        mutableMapOf(
            "Authorization" to authorizationValue,
        )
    val apiService = objectFactory.get(NetworkService::class.java)
    return apiService.post(
        url,
        requestInput.toJsonString(),
        headers,
        enableLogging = false,
    )
}

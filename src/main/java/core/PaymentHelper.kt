package core

import api.ApiRequest
import app.network.NetworkResponseV2
import app.network.NetworkService
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import jmjou.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vallatix.SdkConfig

object PaymentHelper {

    /**
     * Null until an environment is stored under merchantSdkEnv.
     */
    @JvmStatic
    fun getEnvironment(objectFactory: ObjectFactory): PhonePeEnvironment? =
        objectFactory.get("merchantSdkEnv") as PhonePeEnvironment?

    /** The Authorization header for the token of the running transaction, if there is one. */
    @JvmStatic
    fun authorization(objectFactory: ObjectFactory): Map<String, String> {
        // No stored token means no Authorization header at all.
        val token = objectFactory.get("KEY_PRIMER_TOKEN") as String? ?: return emptyMap()
        // Example: token abc gives "Bearer abc", or "O-Bearer abc" when the configuration says
        // OAuth.
        return mapOf("Authorization" to (if (SdkConfig.isOAuth(objectFactory)) "O-Bearer " else "Bearer ") + token)
    }

    /** Posts the request with the running transaction's Authorization header. */
    suspend fun post(objectFactory: ObjectFactory, request: ApiRequest): NetworkResponseV2 =
        objectFactory.get(NetworkService::class.java)
            .post(request.url(), request.body().toJsonString(), authorization(objectFactory), false)

    /** Runs the request off the main thread and hands the answer's body, or the error, to callback. */
    @JvmStatic
    fun call(objectFactory: ObjectFactory, request: ApiRequest, callback: (String) -> Unit) {
        // callback runs on an IO thread. It also gets the body of failed calls, with nothing to
        // tell them apart.
        CoroutineScope(Dispatchers.IO).launch {
            callback(post(objectFactory, request).responseBody)
        }
    }
}

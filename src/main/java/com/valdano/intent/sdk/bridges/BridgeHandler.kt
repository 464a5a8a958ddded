/*
 * Receives calls from a web page through JavascriptInterface methods and forwards them to the
 * BridgeCallback supplied in the init bundle. Each method wraps its work in a try block. On
 * failure it records an analytics event, logs the error and sends a GENERIC_EXCEPTION response
 * with the caller's callback id and context. The UPI-apps method also needs the ObjectFactory
 * stored by init, so it fails until init has run. Event-sending failures are caught separately, so
 * they never change what the page receives.
 */
package com.valdano.intent.sdk.bridges

import android.util.Base64
import android.webkit.JavascriptInterface
import app.log.AppLog
import bridge.BridgeCallback
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.nio.charset.Charset
import jmjou.EventStore
import jmjou.ObjectFactory
import sdkcore.SdkServiceLocator
import analytics.AnalyticsTracker
import com.valdano.intent.sdk.bridges.WebBridgeUtils.createSDKToWebResponse
import core.SdkSession
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge exposed to the web page; its [JavascriptInterface] functions
 * keep their names
 */
class BridgeHandler : ObjectFactoryInitializationStrategy {

    private var objectFactory: ObjectFactory? = null
    private var bridgeCallback: BridgeCallback? = null

    /**
     * A null bundle or a missing "bridgeCallback" entry leaves the callback null, so every forward
     * below becomes a no-op. An entry of another type would throw ClassCastException here.
     */
    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        this.bridgeCallback = initializationBundle?.get("bridgeCallback", null) as BridgeCallback?
        this.objectFactory = objectFactory
    }

    /**
     * Reports that this handler must not be cached, so callers can rely on each instance getting
     * its own init call.
     */
    override fun isCachingAllowed(): Boolean = false

    @JavascriptInterface
    fun onTransactionComplete(paymentResponse: String?) {
        AppLog.logger.log(
            TAG,
            String.format("onTransactionComplete: paymentResponse = {%s}", paymentResponse)
        )
        bridgeCallback?.onTransactionComplete(paymentResponse)
    }

    @JavascriptInterface
    fun getAllUPIApps(context: String?, callback: String?) {
        AppLog.info(TAG, "get upi apps bridge called", null)
        // Any exception from listing, encoding or the success callback falls into the outer catch.
        // That catch reports FAILED and replies with an error instead of the app list.
        try {
            //events
            val eventData: MutableMap<String, Any> = LinkedHashMap<String, Any>()
            eventData["context"] = context ?: ""
            eventData["callback"] = callback ?: ""
            // The STARTED event goes out through the session's factory, not the stored one, inside
            // its own try. A tracking failure only logs and the lookup still proceeds.
            try {
                val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
                val event = eventStore.createEvent("BRIDGE_GET_UPI_APPS_STARTED")
                for ((key, value) in eventData) {
                    event.put(key, value)
                }
                eventStore.sendEvent(event)
            } catch (sendError: Exception) {
                AppLog.logger.error("EventDebug", "error in send event")
            }

            // Before init the stored factory is null, and this throw routes the call to the
            // failure path.
            val objectFactory = this.objectFactory ?: throw Exception("objectFactory is null!")
            val upiApplicationInfos: MutableList<UPIApplicationInfo> =
                SdkServiceLocator.upiApplications(objectFactory)
            val upiAppsJson = JSONArray()
            // Each app becomes {packageName, appName, appVersion}, with the version stringified,
            // so an empty device list yields "[]".
            for (appInfo in upiApplicationInfos) {
                upiAppsJson.put(
                    JSONObject().apply {
                        put("packageName", appInfo.packageName)
                        put("appName", appInfo.applicationName)
                        put("appVersion", appInfo.version.toString())
                    }
                )
            }

            // The page receives the JSON array as UTF-8 bytes in Base64 with NO_WRAP, which
            // produces a single line with no breaks.
            val base64EncodedResponse = upiAppsJson.toString()
                .toByteArray(Charset.forName("UTF-8"))
                .let { responseBytesUTF8 ->
                    return@let Base64.encodeToString(
                        responseBytesUTF8, Base64.NO_WRAP
                    )
                }

            // On success the error argument is null and the encoded list goes in the last
            // position. The failure path mirrors this with an error and a null payload.
            bridgeCallback?.onBridgeCallBack(callback, null, null, context, base64EncodedResponse)
            //events
            val map: MutableMap<String, Any> = LinkedHashMap<String, Any>()
            map["result"] = "SUCCESS"
            map["response"] = base64EncodedResponse ?: ""
            try {
                val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
                val event = eventStore.createEvent("BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED")
                for ((key, value) in map) {
                    event.put(key, value)
                }
                eventStore.sendEvent(event)
            } catch (sendError: Exception) {
                AppLog.logger.error("EventDebug", "error in send event")
            }
        } catch (e: Exception) {
            //events
            val map: MutableMap<String, Any> = LinkedHashMap<String, Any>()
            // Failure events reuse the RESPONSE_RETURNED event name and differ from success only
            // by result FAILED and the exception message.
            map["result"] = "FAILED"
            map["response"]=e.localizedMessage ?: ""
            try {
                val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
                val event = eventStore.createEvent("BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED")
                for ((key, value) in map) {
                    event.put(key, value)
                }
                eventStore.sendEvent(event)
            } catch (sendError: Exception) {
                AppLog.logger.error("EventDebug", "error in send event")
            }
            AppLog.info(TAG, "error in get all upi apps : ${e.localizedMessage}", e)
            bridgeCallback?.onBridgeCallBack(
                callback,
                createSDKToWebResponse(SDKTOWebResponse.GENERIC_EXCEPTION, e.message),
                null,
                context,
                null
            )
        }
    }

    @JavascriptInterface
    fun invokeAppIntent(
        context: String?,
        data: String?,
        callback: String?,
    ) {
        AppLog.info(TAG, "invoke app intent bridge called", null)
        try {
            // JSONObject throws on null or malformed data, and getString throws when intentUrl is
            // absent. Both land in the catch without calling invokeAppIntent on the callback.
            val payloadJson = JSONObject(data)
            val upiDeepLink = payloadJson.getString("intentUrl")
            // A missing key, a blank value or the literal text "null" all become a null target
            // package.
            val targetPackageName = payloadJson.optString("targetPackageName")
                .takeIf { it != null && it.isNotBlank() && "null" != it }
            AnalyticsTracker.trackInvoke(data, context, callback)
            // Only the callback id is passed along here. This method sends nothing back to the
            // page on success.
            bridgeCallback?.invokeAppIntent(context, upiDeepLink, targetPackageName, callback)
        } catch (e: Exception) {
            // webbridge events
            e.run {
                AnalyticsTracker.trackResult("FAILED", localizedMessage)
                bridgeCallback?.onBridgeCallBack(
                    callback,
                    createSDKToWebResponse(SDKTOWebResponse.GENERIC_EXCEPTION, message),
                    null,
                    context,
                    null
                )
                AppLog.info(TAG, "error in invokeAppIntent: ${e.localizedMessage}", e)
            }
        }
    }

    @JavascriptInterface
    fun isOneClickPayPossible(
        context: String?,
        data: String?,
        callback: String?,
    ) {
        val bridgeName = "isOneClickPayPossible"
        try {
            AppLog.info(TAG, "$bridgeName called", null)
            val payloadJson = JSONObject(data)
            val subEntityId = payloadJson.optString("subEntityId")
            // A missing amountToCheck defaults to Long.MAX_VALUE, and a missing subEntityId
            // becomes an empty string.
            val amount = payloadJson.optLong("amountToCheck", Long.MAX_VALUE)
            bridgeCallback?.requestSubEntity(
                context,
                subEntityId,
                amount,
                callback
            )
            // This tracking runs only if requestSubEntity returned without throwing.
            AnalyticsTracker.trackOneClickCheck()
        } catch (e: Exception) {
            //events
            val map: MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
                // These failure events carry the bridge name so they can be told apart from other
                // BRIDGE_CALLBACK_SENT events.
                put("status", "FAILED")
                put("bridgeName", bridgeName)
                put("result", e.localizedMessage ?: "")
            }
            try {
                val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
                val event = eventStore.createEvent("BRIDGE_CALLBACK_SENT")
                for ((key, value) in map) {
                    event.put(key, value)
                }
                eventStore.sendEvent(event)
            } catch (sendError: Exception) {
                AppLog.logger.error("EventDebug", "error in send event")
            }
            bridgeCallback?.onBridgeCallBack(
                callback,
                createSDKToWebResponse(SDKTOWebResponse.GENERIC_EXCEPTION, e.localizedMessage),
                null,
                context,
                null
            )
            AppLog.info(
                TAG,
                "error in isOneClickPayPossible: ${e.localizedMessage}",
                e
            )
        }
    }

    companion object {
        /**
         * TAG labels this handler's log lines.
         */
        const val TAG = "NativeSDK"
        const val OPERATING_SYSTEM = "Android"
        const val CODE = "code"
        const val OS = "os"
        const val MESSAGE = "message"
    }
}

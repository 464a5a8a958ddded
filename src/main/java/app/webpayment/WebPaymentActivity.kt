/*
 * Hosts a web payment page and serves as its bridge callback. Web requests for a sub-entity or an
 * app intent come in through the BridgeCallback methods, and every answer is formatted into a
 * JavaScript call and posted to the WebViewModel as an EvaluateJS action. onCreate must run first,
 * because it sets objectFactory and webViewModel, which every other method reads. An app intent
 * stores its web callback and context in webIntentData and launches through resultLauncher, whose
 * handler reads that field to answer the page and then clears it.
 */
package app.webpayment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.log.AppLog
import app.webview.action.WebViewAction
import bridge.BridgeCallback
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.WebBridgeUtils
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import com.valdano.intent.sdk.bridges.models.WebIntentData
import jmjou.EventStore
import jmjou.ObjectFactory
import core.PaymentHelper
import core.SdkSession
import model.ResultData
import api.ApiRequest
import analytics.AnalyticsTracker
import sdk.SdkLifecycle
import sdk.WebConfig
import viewmodel.WebViewModel
import util.BackPressHelper

abstract class WebPaymentActivity : AppCompatActivity(), BridgeCallback {

    val helper = BackPressHelper()

    lateinit var webViewModel: WebViewModel

    lateinit var objectFactory: ObjectFactory
    /**
     * Holds the callback and context of the single pending app intent. A second invokeAppIntent
     * before the first result returns replaces the first one's data.
     */
    var webIntentData: WebIntentData? = null

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires. With webIntentData set, the
     * handler answers the page; with it null, it only records an empty-data event.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        AppLog.logger.log(TAG, "result code from app: ${result.resultCode}")
        webIntentData?.let {
            //fall back json generation if resultdata parsing fails.
            val resultData = ResultData.parse(result.data)
            val fallbackJson = objectFactory.jsonBacked(FAILED)
            // When parsing yields null, JSON built from the FAILED marker is used instead.
            val resultDataString = resultData?.toString() ?: fallbackJson.toJsonString()

            // Only RESULT_CANCELED carries the result string to the page. Any other code, such as
            // RESULT_OK or a custom code 2, produces a RESULT_OK response with a null payload.
            val appResponse = if (result.resultCode == Activity.RESULT_CANCELED) {
                WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_CANCELLED, resultDataString)
            } else {
                WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_OK, null)
            }

            // The page is answered before the event is recorded, so a failing event send cannot
            // stop the answer.
            this.onBridgeCallBack(webIntentData?.callback, null, null, webIntentData?.context, appResponse)

            // Null values become empty strings, so every event entry holds a string.
            val eventMap = mapOf(
                REQUEST to (appResponse ?: ""),
                CONTEXT to (webIntentData?.context ?: ""),
                CALL_BACK to (webIntentData?.callback ?: "")
            )

            // Event failures are caught and logged at debug level only, so the result flow
            // continues.
            try {
                val eventStoreLocal = SdkSession.requireObjectFactory().get(EventStore::class.java)
                val event = eventStoreLocal
                    .createEvent(EVENT_CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT).also {
                        eventMap.forEach { map ->
                            it.put(map.key, map.value)
                        }
                    }
                eventStoreLocal.sendEvent(event)
            } catch (e: Exception) {
                AppLog.logger.debug(EventDebug, ERROR_IN_SEND_EVENT)
            }
            // Clearing the field marks the request as consumed, so a later result with no new
            // invokeAppIntent takes the empty-data branch.
            webIntentData = null
        } ?: run {
            try {
                val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
                val event = eventStore.createEvent(EVENT_BUS_WEB_INTENT_DATA_EMPTY)
                eventStore.sendEvent(event)
            } catch (e: Exception) {
                AppLog.logger.debug(EventDebug, ERROR_IN_SEND_EVENT)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activty_web_payment)


        // The launching intent must carry a Parcelable ObjectFactory under DATA_FACTORY; if it is
        // missing, the !! throws and creation fails.
        objectFactory = intent.getParcelableExtra<ObjectFactory>(DATA_FACTORY)!!
        webViewModel = ViewModelProvider(this).get(WebViewModel::class.java)

        // The factory is registered under the key "ObjectFactory" in its own Registry.
        ObjectFactory.context = applicationContext
        objectFactory.get(ObjectFactory.Registry::class.java)
            .put("ObjectFactory", objectFactory)

        SdkLifecycle.attach(objectFactory)
    }


    override fun onBridgeCallBack(callback : String?, objId: String?, deviceId: String?, context: String?, response: String?) {
        // Builds the javascript call that hands the bridge response back to the web page
        val webUrlFormat = objectFactory.get(WebConfig::class.java).webUrlFormat
        // The format arguments are filled in the order callback, objId, deviceId, context,
        // response.
        val url = String.format(webUrlFormat, callback, objId, deviceId, context, response)
        AppLog.logger.log(TAG, "onBridgeCallBack: $url")
        // Once the activity is finishing, answers are dropped instead of being posted to the web
        // view.
        if (!isFinishing) {
            webViewModel.actions.postValue(WebViewAction.EvaluateJS(url))
        }
    }


    /**
     * The request goes through PaymentHelper, and whatever the lambda receives is sent back to the
     * page as the response argument.
     */
    override fun requestSubEntity(context: String?, subEntityId: String, version: Long, callback: String?) {
        PaymentHelper.call(
            objectFactory,
            ApiRequest.SubEntityRequest(objectFactory, subEntityId, version)
        ) {
            onBridgeCallBack(callback,null,null, context, it);
        }
    }



    override fun invokeAppIntent(context: String?, intentUrl: String, pkg: String?, callback: String?) {
        AppLog.info(TAG, "invoking app intent, url=$intentUrl" )
        try {
            // Stored first so that the activity result handler can find the page's callback and
            // context.
            webIntentData = WebIntentData(context, callback)
            val data = Uri.parse(intentUrl)

            AppLog.logger.log(TAG, "request activity start for result for uri = {%s}.".format(data))
            val intent = Intent(Intent.ACTION_VIEW, data)

            // A null or blank pkg leaves the intent implicit, so any installed app that handles
            // the URI can receive it.
            if (pkg != null && pkg.isNotBlank()) {
                intent.setPackage(pkg)
            }

            // Returns without answering the page.
            if (isFinishing) {
                return
            }

            AppLog.logger.log(TAG, "starting activity for intent = {%s}.".format(intent))
            // A null result from resolveActivity means no installed activity matches the intent.
            if (intent.resolveActivity(packageManager) != null) {
                val response = WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.APP_INTENT_LAUNCH_SUCCESS, null)
                AnalyticsTracker.trackResult("SUCCESS", response)
                // The page hears of the successful launch before the launch itself; the final
                // result arrives later through resultLauncher.
                this.onBridgeCallBack(callback, null, null, context, response)
                resultLauncher.launch(intent)
            } else {
                AppLog.info(TAG, "no pkg found to launch intent")
                val message = "INTENT_RESOLVE_ACTIVITY_NULL"
                AnalyticsTracker.trackResult("FAILED", message)
                val response = WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.APP_INTENT_LAUNCH_FAILED, message)
                this.onBridgeCallBack(callback, response, null, context, null)
            }
        } catch (e: Exception) {
            AppLog.info(TAG,"error in invokeAppIntent", e)
            AnalyticsTracker.trackResult("FAILED", e.localizedMessage)
            this.onBridgeCallBack(
                callback, WebBridgeUtils.createSDKToWebResponse(
                    SDKTOWebResponse.GENERIC_EXCEPTION,
                    e.localizedMessage
                ), null, context, null
            )
        }
    }

    /**
     * Replaces the default back behavior with a confirmation dialog. Cancelling the dialog or
     * choosing No posts RefreshAction; choosing Yes posts GoBackAction, records an event and
     * finishes the activity.
     */
    override fun onBackPressed() {
        helper.handle()
        val alert = AlertDialog.Builder(this).apply {
            setOnCancelListener {
                webViewModel.actions.postValue(WebViewAction.RefreshAction)
            }

            setCancelable(true)
            setMessage(getString(R.string.payment_cancel_confirmation))

            setPositiveButton(getString(R.string.yes)) { dialog, which ->
                AppLog.logger.log(TAG, "BACK_PRESSED: YES")
                webViewModel.actions.postValue(WebViewAction.GoBackAction)
                try {
                    val eventStore = SdkSession.requireObjectFactory().get(EventStore::class.java)
                    val event = eventStore.createEvent(EVENT_WEB_ACTIVITY_BACK_PRESSED)

                    eventStore.sendEvent(event)
                } catch (e: Exception) {
                    AppLog.logger.debug(EventDebug, ERROR_IN_SEND_EVENT)
                }
                // finish() runs even if the event send failed, because that failure is caught
                // above.
                finish()
            }

            setNegativeButton(getString(R.string.no)) { dialog, which ->
                AppLog.logger.log(TAG, "BACK_PRESSED: NO")
                webViewModel.actions.postValue(WebViewAction.RefreshAction)
                dialog.dismiss()
            }
        }

        alert.show()
    }
}

private const val TAG : String = "WebPaymentActivity"
/**
 * Extra key under which the launching intent must supply the ObjectFactory read in onCreate.
 */
const val DATA_FACTORY : String = "data_factory"
const val ERROR_IN_SEND_EVENT : String = "error in send event"
const val EventDebug : String = "EventDebug"
const val EVENT_BUS_WEB_INTENT_DATA_EMPTY : String = "WEB_INTENT_DATA_EMPTY"
const val EVENT_WEB_ACTIVITY_BACK_PRESSED : String = "WEB_ACTIVITY_BACK_PRESSED"

private const val CONTEXT : String = "context"
private const val REQUEST : String = "request"
private const val CALL_BACK : String = "callback"

const val EVENT_CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT : String =
    "CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT"

/**
 * Passed to jsonBacked to build the fallback result JSON.
 */
private const val FAILED : String = "FAILED"

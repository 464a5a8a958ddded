/*
 * Exposes the merchant entry points of a payment SDK. init installs the logger, replaces the
 * shared ObjectFactory store with the merchant id, environment and app id, records an init
 * analytics event, registers the INIT lifecycle event and starts background syncs. Both
 * startTransaction variants read the factory that init placed in SdkSession, store the order
 * token, track the transaction, wrap the request in a B2bPgV2Request and launch B2bPgActivity for
 * a result. startCheckoutPage builds a pay-page TransactionRequest and hands it to the structured
 * startTransaction, so init is expected to run before any start call.
 */
package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity

import logging.TaggedLogger
import jmjou.ObjectFactory
import core.SdkSession

import analytics.AnalyticsTracker
import analytics.AnalyticsEvent
import analytics.PaymentInstrument
import analytics.PackageResolver
import app.log.AppLog
import handlers.IgnoreStringLambda
import lifecycle.AppLifecycle
import request.B2bPgV2Request

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest

object PhonePeKt {

    @MerchantAPI
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        merchantId: String,
        flowId: String,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogging: Boolean = false,
        appId: String? = null
    ): Boolean {
        // Yields true when every step completes and false only when a PhonePeInitException is
        // caught; any other exception propagates to the caller.
        return try {
            // The logger is replaced before anything else, so every later log line in this call
            // follows the enableLogging setting.
            AppLog.logger = TaggedLogger(enableLogging)
            AppLog.log(
                "InitHandler",
                "initializing SDK with mid = $merchantId, env = $phonePeEnvironment",
                null
            )

            // set up the object factory and reset stored objects
            val objectFactory = ObjectFactory(context)
            SdkSession.objectFactory = objectFactory

            // Clearing runs before setFlow and the puts below, so values from an earlier init are
            // dropped while those written in this call survive.
            ObjectFactory.store.objects.clear()
            SdkSession.setFlow(objectFactory, flowId)

            // store merchantId, merchantSdkEnv and appId
            ObjectFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
            ObjectFactory.put("merchantSdkEnv", phonePeEnvironment)
            // appId may be null and is stored as is; the analytics map below turns a missing id
            // into an empty string.
            ObjectFactory.put("com.valdano.android.sdk.AppId", appId)

            // The flow id log falls back to an empty string when no flowId is stored; the init
            // event that follows reports the stored merchant id, app id and environment name.
            AppLog.log(
                "InitHandler",
                "SDK initialized, flow id = ${(ObjectFactory.get("flowId") as String?) ?: ""}",
                null
            )

            // track init event
            AnalyticsTracker.track(
                AnalyticsEvent.INIT,
                mapOf(
                    "manifestMerchantId" to ((ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String?)
                        ?: ""),
                    "manifestAppId" to ((ObjectFactory.get("com.valdano.android.sdk.AppId") as String?)
                        ?: ""),
                    "sdkEnvKey" to ((ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment).name
                        ?: PhonePeEnvironment.RELEASE.toString())
                )
            )

            // This coroutine is not awaited, so init returns before syncInit finishes, and an
            // exception thrown inside it is not caught by the surrounding try.
            CoroutineScope(Dispatchers.IO).launch {
                SdkSession.syncInit()
            }

            // Registers the INIT lifecycle event with a handler that ignores the string it
            // receives.
            SdkSession.register(objectFactory, AppLifecycle.Event.INIT, IgnoreStringLambda)

            // Events sync only for a non-null, non-empty appId; for example appId = "" takes the
            // else branch and only logs.
            if (!appId.isNullOrEmpty()) {
                CoroutineScope(Dispatchers.IO).launch {
                    SdkSession.syncEvents()
                }
            } else {
                AppLog.log(
                    "InitHandler",
                    "not syncing events in init",
                    null
                )
            }

            true
        } catch (initException: PhonePeInitException) {
            AppLog.logger.error("InitHandler", "unable to init sdk : ${initException.message}")
            false
        }
    }

    /**
     * Structured variant: the payment mode object supplies the instrument, the target app and the
     * JSON sent to the activity.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: TransactionRequest,
        requestCode: Int
    ) {
        AppLog.log("PhonePeKt", "starting transaction with request = $request", null)
        val objectFactory = SdkSession.requireObjectFactory()

        val token = request.token
        SdkSession.requireObjectFactory()
        // The token is stored under KEY_PRIMER_TOKEN before the event sync is launched.
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
        CoroutineScope(Dispatchers.IO).launch {
            SdkSession.syncEvents()
        }

        // UPI intent maps to UPI_DIRECT, a PPE intent reports its own selected instrument, and any
        // other mode, such as PayPagePaymentMode, gives null.
        val instrument = when (request.paymentMode) {
            is UpiIntentPaymentMode -> PaymentInstrument.UPI_DIRECT
            is PpeIntentPaymentMode -> request.paymentMode.getSelectedInstrumentForEvents()
            else -> null
        }
        // UPI intent takes the app named in the mode, PPE intent resolves a package through
        // PackageResolver, and other modes give null.
        val targetApp = when (request.paymentMode) {
            is UpiIntentPaymentMode -> request.paymentMode.targetApp
            is PpeIntentPaymentMode -> PackageResolver.getTargetPackage(objectFactory)
            else -> null
        }
        AnalyticsTracker.trackTransaction(
            objectFactory,
            request.orderId,
            targetApp,
            request.paymentMode.type.name,
            request.toString(),
            AnalyticsEvent.PG_PAY_V2,
            instrument
        )

        AppLog.log("B2bPgV2Impl", "preparing intent", null)
        // Bundles the token, the payment mode serialized to a JSON string, the mode type name and
        // the request headers.
        val b2bPgV2RequestInternal = B2bPgV2Request(
            request.token,
            request.paymentMode.getJsonRepresentation().toString(),
            request.paymentMode.type.name,
            request.headers
        )
        // Uses the same mapping as targetApp and decides which app the activity is asked to open.
        val openIntentWithApp = when (request.paymentMode) {
            is UpiIntentPaymentMode -> request.paymentMode.targetApp
            is PpeIntentPaymentMode -> PackageResolver.getTargetPackage(objectFactory)
            else -> null
        }

        val bundle = Bundle()
        // The factory and the request travel as Parcelable extras, and KEY_B2B_PG_FLOW marks the
        // V2 flow.
        bundle.putParcelable("data_factory", objectFactory)
        bundle.putParcelable("request", b2bPgV2RequestInternal)
        bundle.putString("openIntentWithApp", openIntentWithApp)
        bundle.putString("KEY_B2B_PG_FLOW", "V2")
        val intent = Intent(activity, B2bPgActivity::class.java).apply {
            putExtras(bundle)
            // With CLEAR_TOP and SINGLE_TOP, an existing B2bPgActivity in the task has the
            // activities above it cleared and receives the intent through onNewIntent instead of
            // being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        AppLog.log(
            "PhonePeKt",
            "starting activity with $requestCode request code",
            null
        )

        // The outcome returns to the caller's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Raw variant: the payment mode comes from requestJSON and the target package from the request
     * itself.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: PrimitiveTransactionRequest,
        requestCode: Int
    ) {
        AppLog.log(
            "PhonePeKt",
            "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}",
            null
        )
        val objectFactory = SdkSession.requireObjectFactory()

        val token = request.token
        SdkSession.requireObjectFactory()
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
        CoroutineScope(Dispatchers.IO).launch {
            SdkSession.syncEvents()
        }

        var paymentModeType = ""
        try {
            // For {"paymentMode":{"type":"UPI_INTENT"}} this yields "UPI_INTENT". If paymentMode
            // is absent, optJSONObject returns null and the optString call throws, and the catch
            // leaves the value as "". Malformed JSON ends the same way.
            paymentModeType = JSONObject(request.requestJSON).optJSONObject("paymentMode")
                .optString("type", "")
        } catch (e: Exception) {
            AppLog.logger.error(
                "B2bPgV2SimpleImpl",
                "error while extracting payment mode type from json req : ${e.message}"
            )
        }
        AppLog.log("B2bPgV2SimpleImpl", "extracted paymentModeType = $paymentModeType", null)
        // No instrument is derived in this variant, so analytics receives null for it.
        AnalyticsTracker.trackTransaction(
            objectFactory,
            request.orderId,
            request.targetAppPackageName,
            paymentModeType,
            request.toString(),
            AnalyticsEvent.PG_PAY_V2_SIMPLE,
            null
        )

        AppLog.log("B2bPgV2SimpleImpl", "preparing intent", null)
        var paymentMode = ""
        try {
            // optString converts a nested object to its JSON text, so {"paymentMode":{"type":"X"}}
            // gives "{"type":"X"}", and a missing key gives "".
            paymentMode = JSONObject(request.requestJSON).optString("paymentMode", "")
        } catch (e: Exception) {
            AppLog.logger.error(
                "B2bPgV2SimpleImpl",
                "error while extracting payment mode from json req : ${e.message}"
            )
        }
        var requestPaymentModeType = ""
        try {
            requestPaymentModeType = JSONObject(request.requestJSON).optJSONObject("paymentMode")
                .optString("type", "")
        } catch (e: Exception) {
            AppLog.logger.error(
                "B2bPgV2SimpleImpl",
                "error while extracting payment mode type from json req : ${e.message}"
            )
        }
        AppLog.log("B2bPgV2SimpleImpl", "extracted paymentModeType = $requestPaymentModeType", null)
        val b2bPgV2RequestInternal = B2bPgV2Request(
            request.token,
            paymentMode,
            requestPaymentModeType,
            request.headers
        )

        val bundle = Bundle()
        bundle.putParcelable("data_factory", objectFactory)
        bundle.putParcelable("request", b2bPgV2RequestInternal)
        // The package name is passed unchanged, and a null package is stored as a null extra.
        bundle.putString("openIntentWithApp", request.targetAppPackageName)
        bundle.putString("KEY_B2B_PG_FLOW", "V2")
        val intent = Intent(activity, B2bPgActivity::class.java).apply {
            putExtras(bundle)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        AppLog.log(
            "PhonePeKt",
            "starting activity with $requestCode request code",
            null
        )

        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Builds a TransactionRequest from orderId, token and PayPagePaymentMode, so the structured
     * startTransaction tracks it with a null instrument and a null target app.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startCheckoutPage(
        activity: Activity,
        token: String,
        orderId: String,
        requestCode: Int
    ) = startTransaction(
        activity,
        TransactionRequest(
            orderId,
            token,
            PayPagePaymentMode
        ),
        requestCode
    )
}

/*
 * The payment screen's steps run in order. onCreate picks PgV2ViewModel when KEY_B2B_PG_FLOW is
 * "V2" and B2bRequestViewModel otherwise, observes its results and starts the call once.
 * onApiResponse then opens an app, loads WebFragment or finishes at once. Every ending, whether it
 * comes from the app launcher, the page's onTransactionComplete or an error, goes through
 * finishWith, which builds the merchant's result intent.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import app.webpayment.DATA_FACTORY
import app.webpayment.WebPaymentActivity
import com.valdano.intent.sdk.R
import jmjou.ObjectFactory
import model.SdkContext
import payment.B2bRequestViewModel
import payment.PaymentBaseViewModel
import payment.PgV2ViewModel
import payments.web.WebFragment
import response.ApiResponse
import response.ApiResult

/**
 * The payment screen: runs the payment call, then opens the payment app for an intent or shows the
 * checkout page for a web URL, and returns the result to the merchant's activity. A failed payment
 * returns RESULT_CANCELED with the error as "response" and "isCanceled" false.
 */
class B2bPgActivity : WebPaymentActivity() {

    /**
     * Set in onCreate before anything observes or calls it.
     */
    private lateinit var viewModel: PaymentBaseViewModel

    /**
     * Registered at construction, as the Activity Result API requires. The app's extras reach the
     * merchant, and "response" is null. For example, RESULT_OK with Status=SUCCESS gives the
     * merchant RESULT_OK, Status, and isCanceled false.
     */
    private val appLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        finishWith(result.resultCode, ApiResult.B2BScreenResult(null, result.resultCode == Activity.RESULT_CANCELED, result.data?.extras))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This puts sdk_context into the intent's own extras. With no extras, bundle is null and
        // nothing is added.
        val bundle = intent.extras?.apply { putParcelable("sdk_context", objectFactory.get(SdkContext::class.java)) }
        // Any value other than exactly "V2", including none, selects B2bRequestViewModel.
        viewModel = if (intent.getStringExtra("KEY_B2B_PG_FLOW") == "V2") {
            ViewModelProvider(this, PgV2ViewModel.PgV2ViewModelFactory(objectFactory, bundle)).get(PgV2ViewModel::class.java)
        } else {
            ViewModelProvider(this, B2bRequestViewModel.B2bRequestViewModelFactory(objectFactory, bundle))
                .get(B2bRequestViewModel::class.java)
        }
        // Only B2BApiResult is acted on; other ApiResult kinds are ignored.
        viewModel.resultLiveData.observe(this) { result ->
            if (result is ApiResult.B2BApiResult) onApiResponse(result.response)
        }
        // A recreated activity gets the retained view model and does not start the payment call
        // again.
        if (savedInstanceState == null) viewModel.onApiCallStarted()
    }

    private fun onApiResponse(response: ApiResponse) {
        when (response) {
            is ApiResponse.IntentResponse -> openApp(response.intentUrl, response.targetAppPackageName)
            is ApiResponse.WebUrlResponse -> {
                // Kept in the shared ObjectFactory store before the page loads.
                ObjectFactory.put("payPageContext", response.payPageContext)
                val fragment = WebFragment()
                fragment.arguments = Bundle().apply {
                    putParcelable(DATA_FACTORY, objectFactory)
                    putString("URL", response.webUrl)
                }
                // replace rather than add, so a later web response swaps the page instead of
                // stacking it.
                supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
            }
            // An empty answer counts as success, and the view model's last raw body is passed on
            // as the response.
            ApiResponse.EmptyResponse -> finishWith(RESULT_OK, ApiResult.B2BScreenResult(viewModel.lastResponseBody, false, null))
            is ApiResponse.RequestParseErrorResponse ->
                finishWith(RESULT_CANCELED, ApiResult.B2BScreenResult(response.apiResponse, false, null))
            is ApiResponse.ApiFailureResponse ->
                finishWith(RESULT_CANCELED, ApiResult.B2BScreenResult(response.errorMessage, false, null))
        }
    }

    private fun openApp(intentUrl: String, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl))
        // A blank package leaves any app that handles the URI free to answer.
        if (packageName.isNotBlank()) intent.setPackage(packageName)
        // When no app resolves, a failure event is sent and the screen cancels with that reason as
        // its response, isCanceled false.
        if (intent.resolveActivity(packageManager) != null) {
            appLauncher.launch(intent)
        } else {
            PaymentBaseViewModel.sendIntentFailedEvent(intentUrl, packageName, "INTENT_RESOLVE_ACTIVITY_NULL")
            finishWith(RESULT_CANCELED, ApiResult.B2BScreenResult("INTENT_RESOLVE_ACTIVITY_NULL", false, null))
        }
    }

    /** The page's payment is over: its response goes to the merchant. */
    override fun onTransactionComplete(paymentResponse: String?) {
        // The page may call this off the UI thread; finishing is moved onto it.
        runOnUiThread { finishWith(RESULT_OK, ApiResult.B2BScreenResult(paymentResponse, false, null)) }
    }

    private fun finishWith(resultCode: Int, result: ApiResult.B2BScreenResult) {
        val data = Intent()
        // The app's extras go in first, so a "response" key among them is replaced by the result's
        // own.
        result.intentExtraBundle?.let { data.putExtras(it) }
        data.putExtra("response", result.response)
        // When isCanceled is null, the key is left out.
        result.isCanceled?.let { data.putExtra("isCanceled", it) }
        // The result is set before finish so that it reaches the merchant's onActivityResult.
        setResult(resultCode, data)
        finish()
    }
}

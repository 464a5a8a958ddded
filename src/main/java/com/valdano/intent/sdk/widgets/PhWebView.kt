package com.valdano.intent.sdk.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The checkout page's web view: JavaScript and DOM storage on, which the page and its bridges need. */
@SuppressLint("SetJavaScriptEnabled")
class PhWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    /**
     * Set in init so every instance has them, including those inflated from layout XML.
     */
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}

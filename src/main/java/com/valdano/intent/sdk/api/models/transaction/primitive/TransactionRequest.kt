package com.valdano.intent.sdk.api.models.transaction.primitive

/** A transaction whose payment mode is given as JSON: {"paymentMode": {"type": ...}}. */
data class TransactionRequest @JvmOverloads constructor(
    val orderId: String,
    val token: String,
    val requestJSON: String,
    val targetAppPackageName: String?,
    val headers: Map<String, String> = emptyMap(),
)

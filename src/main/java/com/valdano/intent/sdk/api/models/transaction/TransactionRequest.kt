/*
 * What startTransaction takes: the order, its token, the payment mode, and headers (empty by
 * default).
 */
package com.valdano.intent.sdk.api.models.transaction

import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode

data class TransactionRequest @JvmOverloads constructor(
    val orderId: String,
    val token: String,
    val paymentMode: PaymentMode,
    val headers: Map<String, String> = emptyMap(),
)

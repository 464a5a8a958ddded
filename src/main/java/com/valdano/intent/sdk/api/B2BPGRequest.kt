package com.valdano.intent.sdk.api

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A payment request posted as is to the B2B PG API at apiUrl (/pg/v1/pay when null). */
@MerchantAPI
@Parcelize
data class B2BPGRequest(
    val apiUrl: String?,
    val data: String?,
    val headersMap: Map<String, String> = emptyMap(),
) : Parcelable

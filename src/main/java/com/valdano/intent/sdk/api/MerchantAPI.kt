package com.valdano.intent.sdk.api

/** Marks what merchants call. */
@MustBeDocumented
annotation class MerchantAPI

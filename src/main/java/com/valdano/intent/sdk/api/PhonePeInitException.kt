package com.valdano.intent.sdk.api

/** Thrown when the SDK is used before init. */
class PhonePeInitException(message: String) : Exception(message)

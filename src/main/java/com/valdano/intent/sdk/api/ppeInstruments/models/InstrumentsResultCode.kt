package com.valdano.intent.sdk.api.ppeInstruments.models

/**
 * FAILED comes with no list and the server's raw response body.
 */
enum class InstrumentsResultCode { SUCCESS, FAILED }

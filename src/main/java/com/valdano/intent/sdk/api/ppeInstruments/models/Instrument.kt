package com.valdano.intent.sdk.api.ppeInstruments.models

/** A saved instrument of the user; accountId goes into SelectedInstrument.Account to pay with it. */
data class Instrument(val accountId: String)

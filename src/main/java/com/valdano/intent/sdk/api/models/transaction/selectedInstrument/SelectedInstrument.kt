package com.valdano.intent.sdk.api.models.transaction.selectedInstrument

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Sealed, so a when over it needs to cover only OneClickPay and Account.
 */
sealed class SelectedInstrument : Parcelable {
    @Parcelize
    object OneClickPay : SelectedInstrument()

    /** A saved account; accountId is an Instrument's accountId. */
    @Parcelize
    data class Account(val accountId: String) : SelectedInstrument()
}

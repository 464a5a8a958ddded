package request

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A transaction as the payment screen gets it: the order token and the payment mode as JSON and type. */
@Parcelize
data class B2bPgV2Request(
    val token: String,
    val paymentModeJson: String,
    val paymentModeType: String,
    val headers: Map<String, String>,
) : Parcelable

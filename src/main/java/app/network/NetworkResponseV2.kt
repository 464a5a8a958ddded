/*
 * Holds the status code, body and success flag of one HTTP response, with custom string and hash
 * forms.
 */
package app.network

data class NetworkResponseV2(
    val responseCode: Int,
    val responseBody: String,
    val isSuccess: Boolean
) {
    override fun toString(): String =
        "NetworkResponseV2(isSuccess=$isSuccess, responseCode=$responseCode, responseBody=$responseBody)"

    override fun hashCode(): Int =
        ((if (isSuccess) 1 else 0) * 31 + responseCode.hashCode()) * 31 + responseBody.hashCode()
}

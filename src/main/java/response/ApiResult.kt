/*
 * Outcome holder wrapping either an API response or a screen result with its text, cancel flag and
 * extras.
 */
package response

import android.os.Bundle

sealed class ApiResult {
    data class B2BApiResult(val response: ApiResponse): ApiResult()

    data class B2BScreenResult(val response: String?, val isCanceled: Boolean?, val intentExtraBundle: Bundle?): ApiResult()
}

/*
 * Closed set of payment API outcomes: nothing, an app intent, a web page with its pay page
 * context, unparseable raw text, or an error code and message.
 */
package response

import paypage.PayPageContext

sealed class ApiResponse {
    object EmptyResponse : ApiResponse()

    data class IntentResponse(val intentUrl: String, val targetAppPackageName: String) : ApiResponse()

    data class WebUrlResponse(val webUrl: String, val payPageContext: PayPageContext) : ApiResponse()

    data class RequestParseErrorResponse(val apiResponse: String?) : ApiResponse()

    data class ApiFailureResponse(val errorCode: Int, val errorMessage: String) : ApiResponse()
}

/*
 * How the callback form of NetworkService.post reports its outcome.
 */
package app.network

interface ResponseCallback {
    fun onSuccess(responseBody: String?)

    fun onFailure(error: String?, responseCode: Int)
}

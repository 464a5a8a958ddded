/*
 * Sends an HTTP request on an AsyncTask background thread, then reports the response to an
 * optional callback on the main thread.
 */
package app.network

import android.os.AsyncTask

class NetworkRequestTask(
    val client: HttpRequestBuilder,
    val url: String,
    val headers: Map<String, String>,
    val requestBody: String,
    val callback: ResponseCallback?
) : AsyncTask<Void, Void, NetworkResponseV2>() {

    override fun doInBackground(vararg params: Void?): NetworkResponseV2 {
        // Builds a fresh request from the stored fields, reusing only the connection of the passed
        // builder.
        val request = HttpRequestBuilder.create(url, true, false, headers, requestBody, client.connection)
        return request.makeRequest()
    }

    override fun onPostExecute(networkResponse: NetworkResponseV2) {
        if (callback != null) {
            if (networkResponse.isSuccess) {
                callback.onSuccess(networkResponse.responseBody)
            } else {
                callback.onFailure(networkResponse.responseBody, networkResponse.responseCode)
            }
        }
    }
}

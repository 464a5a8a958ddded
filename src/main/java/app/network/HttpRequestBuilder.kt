/*
 * Sends one JSON request and turns every outcome into a NetworkResponseV2. Callers use execute,
 * which always posts. execute builds a fresh builder through create, passing along any preset
 * connection, and then runs makeRequest.
 */
package app.network

import app.log.AppLog
import network.NetworkClient
import java.net.HttpURLConnection
import java.net.URL

/**
 * One HTTP request over HttpURLConnection. A failure to connect is answered like a failed call,
 * with code -1 and the error's message as the body.
 */
class HttpRequestBuilder : NetworkClient {

    /** The connection to send on; a new one is opened to the URL when it is null. */
    var connection: HttpURLConnection? = null

    /**
     * These fields are set only by create. makeRequest reads them, so a builder made with the
     * no-argument constructor posts an empty body to an empty URL.
     */
    private var url: String = ""
    private var isPost: Boolean = true
    private var enableLogging: Boolean = false
    private var headers: Map<String, String> = emptyMap()
    private var body: String = ""

    override fun execute(url: String, body: String, headers: Map<String, String>, enableLogging: Boolean): NetworkResponseV2 =
        create(url, true, enableLogging, headers, body, connection).makeRequest()

    /**
     * Any exception thrown here, from the URL, the connection or the streams, ends in the catch,
     * so this never throws.
     */
    fun makeRequest(): NetworkResponseV2 = try {
        val connection = connection ?: URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = if (isPost) "POST" else "GET"
        // Content-Type is set before the caller's headers, so a caller's own Content-Type replaces
        // it.
        connection.setRequestProperty("Content-Type", "application/json")
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        if (isPost) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // Any 2xx counts as success. For example, 204 reads inputStream, while 404 or 500 reads
        // errorStream.
        val isSuccess = code in 200..299
        val stream = if (isSuccess) connection.inputStream else connection.errorStream
        // A null error stream gives an empty body rather than a failure.
        val responseBody = stream?.bufferedReader()?.use { it.readText() } ?: ""
        if (enableLogging) AppLog.logger.log(TAG, "response from $url: $code $responseBody")
        NetworkResponseV2(code, responseBody, isSuccess)
    } catch (e: Exception) {
        AppLog.info(TAG, "request to $url failed", e)
        // Code -1 sets connection failures apart from HTTP errors, and the body carries the
        // message, or the exception's text when the message is null.
        NetworkResponseV2(-1, e.message ?: e.toString(), false)
    }

    companion object {
        private const val TAG = "HttpRequestBuilder"

        @JvmStatic
        fun create(
            url: String,
            isPost: Boolean,
            enableLogging: Boolean,
            headers: Map<String, String>,
            body: String,
            connection: HttpURLConnection?,
        ): HttpRequestBuilder = HttpRequestBuilder().also {
            it.url = url
            it.isPost = isPost
            it.enableLogging = enableLogging
            it.headers = headers
            it.body = body
            it.connection = connection
        }
    }
}

package network

import app.network.NetworkResponseV2

/** Runs one POST and returns the server's answer; it blocks, so callers run it off the main thread. */
interface NetworkClient {
    /**
     * The caller decides, per request, whether that request is logged.
     */
    fun execute(url: String, body: String, headers: Map<String, String>, enableLogging: Boolean): NetworkResponseV2
}

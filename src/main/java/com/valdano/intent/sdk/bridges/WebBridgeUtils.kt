/*
 * Builds the JSON text the SDK answers the page with, using the code's enum name and always naming
 * the OS.
 */
package com.valdano.intent.sdk.bridges

import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import org.json.JSONObject

object WebBridgeUtils {
    /** {"code": ..., "message": ..., "os": "Android"} */
    @JvmStatic
    fun createSDKToWebResponse(code: SDKTOWebResponse, message: String?): String = JSONObject()
        .put(BridgeHandler.CODE, code.name)
        .put(BridgeHandler.MESSAGE, message)
        .put(BridgeHandler.OS, BridgeHandler.OPERATING_SYSTEM)
        .toString()
}

package com.valdano.intent.sdk.bridges.models

/** The codes the SDK answers the web page with. */
enum class SDKTOWebResponse {
    /**
     * The page receives these codes by name, so renaming one breaks what the page expects.
     */
    RESULT_OK,
    RESULT_CANCELLED,
    APP_INTENT_LAUNCH_SUCCESS,
    APP_INTENT_LAUNCH_FAILED,
    GENERIC_EXCEPTION,
}

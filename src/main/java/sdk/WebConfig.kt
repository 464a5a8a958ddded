package sdk

/** How the SDK answers the web page. */
class WebConfig {
    /** JavaScript that calls the page's callback with objId, deviceId, context and response. */
    val webUrlFormat: String = "window.%s('%s', '%s', '%s', '%s');"
}

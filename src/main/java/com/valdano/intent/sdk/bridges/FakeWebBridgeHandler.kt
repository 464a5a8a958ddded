package com.valdano.intent.sdk.bridges

/**
 * Stands where the page looks for SMSManager and PermissionManager: the SDK reads no SMS and asks
 * for no permission, so it offers the page nothing to call.
 */
class FakeWebBridgeHandler

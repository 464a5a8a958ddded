/*
 * Stand-in for the payment server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * the tests and the example start on a free port. It answers each of the SDK's requests with a body
 * computed from that request, in the shape the SDK's parsers read. It is not the real server.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

class PaymentServerStandIn : AutoCloseable {

    /** One request as the stand-in got it. */
    class Received(val path: String, val authorization: String?, val body: JSONObject)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val received = CopyOnWriteArrayList<Received>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        val body = JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })
        received += Received(path, authorization, body)
        val token = authorization?.substringAfter("Bearer ", "")?.takeIf {
            authorization.startsWith("Bearer ") || authorization.startsWith("O-Bearer ")
        }
        val sdkContext = body.optJSONObject("sdkContext") ?: JSONObject()
        val merchantId = sdkContext.optString("merchantId")
        val route = Regex("/apis/(pg|b2b-pg)(/.*)").matchEntire(path)?.groupValues?.get(2)
        val (code, answer) = when {
            path.startsWith("/apis/hermes/") -> 200 to hermes(body.optString("request"), merchantId)
            route == "/v2/sdk/register" ->
                200 to JSONObject().put("dataForSdk", JSONObject().put("isOAuth", sdkContext.optString("appId").isNotEmpty()))
            route == "/v2/sdk/events" -> 200 to JSONObject().put("received", body.getJSONArray("events").length())
            route == null -> 404 to JSONObject().put("message", "no such path: $path")
            token.isNullOrEmpty() -> 401 to JSONObject().put("message", "missing bearer token")
            route == "/checkout/v2/sdk/pay" || route == "/payments/v2/sdk/pay" ->
                pay(route, body.getJSONObject("paymentMode"), token, merchantId)
            route == "/checkout/v2/sdk/pay-page" ->
                200 to JSONObject().put("merchantId", merchantId).put("flowId", body.optString("flowId")).put("token", token)
            route == "/payments/v2/sdk/sub-entity" -> 200 to JSONObject()
                .put("subEntityId", body.getString("subEntityId"))
                .put("oneClickPayPossible", body.getLong("version") <= ONE_CLICK_PAY_LIMIT)
            route == "/payments/v2/sdk/saved-instruments" -> body.optString("mappingId").let { mappingId ->
                if (mappingId.isEmpty()) 400 to JSONObject().put("message", "mappingId is required")
                else 200 to JSONObject().put("instruments", JSONArray().put(JSONObject().put("accountId", "acct-$mappingId-$token")))
            }
            else -> 404 to JSONObject().put("message", "no such path: $path")
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The pay call: the checkout path for the pay page and the payments path for every other mode. */
    private fun pay(route: String, paymentMode: JSONObject, token: String, merchantId: String): Pair<Int, JSONObject> {
        val type = paymentMode.optString("type")
        if ((type == "PAY_PAGE") != route.startsWith("/checkout")) {
            return 400 to JSONObject().put("message", "$type is not paid on $route")
        }
        val answer = JSONObject().put("paymentModeType", type)
        return when (type) {
            "PAY_PAGE" -> 200 to answer.put("redirectUrl", "$baseUrl/checkout/page?token=${encode(token)}")
            "UPI_INTENT", "PPE_INTENT" -> 200 to answer.put("intentUrl", upiLink(merchantId, token))
            "UPI_COLLECT" -> 200 to answer
            else -> 400 to JSONObject().put("message", "unknown payment mode: $type")
        }
    }

    /** The B2B PG API: request is the merchant's JSON, {"paymentInstrument": {"type": ...}, "merchantTransactionId": ...}. */
    private fun hermes(request: String, merchantId: String): JSONObject {
        val data = try {
            JSONObject(request)
        } catch (e: Exception) {
            return JSONObject().put("success", false).put("message", "request is not JSON")
        }
        val type = data.optJSONObject("paymentInstrument")?.optString("type")
        val transactionId = data.optString("merchantTransactionId")
        val instrumentResponse = JSONObject().put("type", type)
        when (type) {
            "UPI_INTENT" -> instrumentResponse.put("intentUrl", upiLink(merchantId, transactionId))
            "PAY_PAGE" -> instrumentResponse.put("redirectInfo", JSONObject().put("url", "$baseUrl/pay/page?tx=${encode(transactionId)}"))
            "UPI_COLLECT" -> {}
            else -> return JSONObject().put("success", false).put("message", "unknown instrument: $type")
        }
        return JSONObject().put("success", true).put("data", JSONObject().put("instrumentResponse", instrumentResponse))
    }

    private fun upiLink(merchantId: String, reference: String) =
        "upi://pay?pa=${encode(merchantId)}@upi&pn=${encode(merchantId)}&tr=${encode(reference)}"

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        /** The highest amount one-click pay accepts. */
        const val ONE_CLICK_PAY_LIMIT = 200_000L
    }
}

// Stand-in for the game's servers (provision, sign-in, analytics, ...), which cannot be reached here: one HTTP
// server on loopback that answers each endpoint the SDK's jobs reach from what they send, keeping its state in
// memory. Each area's endpoints live in their own file and are installed by start().
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

object StandInServer {
    /** One request as the handlers see it: its path, headers, query and body (JSON when it parses). */
    class Call(val path: String, val headers: Map<String, String>, val query: Map<String, String>, val body: String) {
        val json: JSONObject by lazy { runCatching { JSONObject(body) }.getOrElse { JSONObject() } }
    }

    /** An answer: status, content type, body and headers. */
    class Reply(val status: Int = 200, val body: String = "", val contentType: String = "application/json",
                val headers: Map<String, String> = emptyMap())

    private val handlers = java.util.concurrent.ConcurrentHashMap<String, (Call) -> Reply>()
    private var server: HttpServer? = null

    /** Every call the server has answered, oldest first. */
    val calls: MutableList<Call> = java.util.Collections.synchronizedList(mutableListOf())

    fun handle(path: String, handler: (Call) -> Reply) {
        handlers[path] = handler
    }

    /** A JSON answer in the servers' common shape: result_code 0 and the given fields. */
    fun ok(fields: JSONObject = JSONObject()): Reply = Reply(body = fields.put("result_code", 0).put("result_msg", "success").toString())

    fun fail(code: Int, message: String): Reply = Reply(body = JSONObject().put("result_code", code).put("result_msg", message).toString())

    /** Starts the server once, on a free loopback port, and points "hive.stub.server" at it on every call. */
    @Synchronized
    fun start(): String {
        val http = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { http ->
            http.createContext("/") { exchange -> answer(exchange) }
            http.start()
            server = http
            install()
        }
        System.setProperty("hive.stub.server", address(http))
        return address(http)
    }

    /** Forgets the calls and every area's state. */
    fun reset() {
        calls.clear()
        install()
    }

    private fun install() {
        Analytics.install()
        Provision.install()
        AuthV4Server.install()
        Push.install()
        IapV4.install()
        IapV2.install()
        LoginCenter.install()
        DeviceManagement.install()
        Pages.install()
        Promotion.install()
        Social.install()
        Repayment.install()
    }

    private fun address(http: HttpServer) = "127.0.0.1:${http.address.port}"

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery?.split("&")?.mapNotNull {
            val kv = it.split("=", limit = 2)
            if (kv.size == 2) java.net.URLDecoder.decode(kv[0], "UTF-8") to java.net.URLDecoder.decode(kv[1], "UTF-8") else null
        }?.toMap() ?: emptyMap()
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        val call = Call(uri.path, headers, query, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        calls.add(call)
        val reply = try {
            handlers[uri.path]?.invoke(call) ?: Reply(404, "no such endpoint: ${uri.path}", "text/plain")
        } catch (e: Exception) {
            Reply(500, e.toString(), "text/plain")
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}

/*
 * Shared part of the HTTP stand-ins in stubs/ (the push API and the app's backend): an in-process
 * server on 127.0.0.1, port 0, over HTTPS when given an SSLContext. It logs each request, serves the
 * files it is given and hands every other request to route(), one at a time.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

abstract class StubHttpServer(ssl: SSLContext? = null) : AutoCloseable {
    class Request(val method: String, val path: List<String>, val query: Map<String, String>,
                  private val exchange: HttpExchange, val body: String) {
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun bearer(): String? = header("Authorization")?.removePrefix("Bearer ")
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    class Response(val status: Int, val body: ByteArray, val type: String = "application/json")

    private val address = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
    private val server: HttpServer = if (ssl == null) HttpServer.create(address, 0)
        else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
    private val files = ConcurrentHashMap<String, Response>()

    /** Every request received, as "METHOD /raw/path?query", in order. */
    val received = CopyOnWriteArrayList<String>()
    val url = "${if (ssl == null) "http" else "https"}://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    /** Serves [bytes] to GET [path] from now on. */
    fun serve(path: String, bytes: ByteArray, type: String) {
        files[path] = Response(200, bytes, type)
    }

    protected abstract fun route(request: Request): Response

    protected fun json(status: Int, body: JSONObject) = Response(status, body.toString().toByteArray())

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        received += "${exchange.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}"
        // A path segment keeps a literal '+': only %XX escapes are decoded.
        fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        val path = uri.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode)
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val response = files[uri.rawPath].takeIf { exchange.requestMethod == "GET" }
            ?: synchronized(this) {
                try {
                    route(Request(exchange.requestMethod, path, query, exchange, body))
                } catch (e: Exception) {
                    json(400, JSONObject().put("ok", false).put("error",
                        JSONObject().put("code", "bad_request").put("message", e.toString())))
                }
            }
        exchange.responseHeaders.add("Content-Type", response.type)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.write(response.body)
    }

    override fun close() = server.stop(0)
}

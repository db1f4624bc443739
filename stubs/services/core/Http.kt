// Local replacements of the app's services (stands in for the remote relay, directory, verify,
// backup, attachments, wallet, payouts, market, avatar, gallery, calls, wakeup and update
// servers): the routing layer every replacement shares, handing HTTP and WebSocket on to Jetty 12
// and JSON to Jetty's JSON codec.
package stubs.services

import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.ajax.JSON
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer
import java.nio.ByteBuffer
import java.util.function.Function

/** A refusal: answered as `{"error":code}` plus [extra] with [status]. */
class HttpError(val status: Int, val code: String, val extra: Map<String, Any?> = emptyMap()) : Exception(code)

fun fail(status: Int, code: String, extra: Map<String, Any?> = emptyMap()): Nothing = throw HttpError(status, code, extra)

object Json {
    private fun codec() = JSON().apply { arrayConverter = Function<List<*>, Any?> { it } }
    fun parse(text: String): Any? = codec().fromJSON(text)
    fun write(value: Any?): String = codec().toJSON(value)
}

/** The fields of a JSON object, with typed reads that refuse a missing or mistyped field with 400. */
class Obj(val map: Map<*, *>) {
    fun opt(key: String): Any? = map[key]
    fun str(key: String): String = map[key] as? String ?: fail(400, "bad_request", mapOf("field" to key))
    fun optStr(key: String): String? = map[key] as? String
    fun long(key: String): Long = (map[key] as? Number)?.toLong() ?: fail(400, "bad_request", mapOf("field" to key))
    fun bool(key: String): Boolean = map[key] as? Boolean ?: false
    fun list(key: String): List<*> = map[key] as? List<*> ?: fail(400, "bad_request", mapOf("field" to key))
    fun obj(key: String): Obj = Obj(map[key] as? Map<*, *> ?: fail(400, "bad_request", mapOf("field" to key)))
}

/** One request in hand: path parameters, headers, body, and the reply. */
class Call(val request: Request, private val response: Response, private val callback: Callback, val params: List<String>) {
    val method: String get() = request.method
    val path: String get() = request.httpURI.path
    fun header(name: String): String? = request.headers.get(name)
    fun query(name: String): String? = Request.extractQueryParameters(request).getValue(name)
    fun bearer(): String? = header("authorization")?.removePrefix("Bearer ")?.trim()
    val bytes: ByteArray by lazy { Content.Source.asInputStream(request).readAllBytes() }
    val text: String get() = String(bytes, Charsets.UTF_8)
    val body: Obj by lazy {
        val parsed = runCatching { Json.parse(text) }.getOrNull()
        Obj(parsed as? Map<*, *> ?: fail(400, "bad_json"))
    }
    var answered = false

    fun reply(status: Int, bytes: ByteArray, type: String) {
        answered = true
        response.status = status
        response.headers.put(HttpHeader.CONTENT_TYPE, type)
        response.headers.put(HttpHeader.CONTENT_LENGTH, bytes.size.toLong())
        response.write(true, ByteBuffer.wrap(bytes), callback)
    }

    fun json(status: Int, vararg fields: Pair<String, Any?>) = jsonText(status, Json.write(fields.filter { it.second != null }.toMap()))
    fun json(status: Int, value: Map<String, Any?>) = jsonText(status, Json.write(value.filterValues { it != null }))
    fun jsonText(status: Int, text: String) = reply(status, text.toByteArray(Charsets.UTF_8), "application/json")
    fun empty(status: Int) {
        answered = true
        response.status = status
        callback.succeeded()
    }
}

/** One service: its routes, its WebSocket mappings, and the base URL it was given at start. */
abstract class Service(val name: String) {
    private class Route(val method: String, val regex: Regex, val handler: (Call) -> Unit)
    private val routes = ArrayList<Route>()
    var url: String = ""
        internal set

    /** [pattern] is a path with `{x}` segments, e.g. `/v1/mailboxes/{id}/ack`. */
    fun on(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, Regex("^" + pattern.replace(Regex("\\{[a-zA-Z]+}"), "([^/]+)") + "$"), handler)
    }

    open fun sockets(container: ServerWebSocketContainer) {}

    fun handler(): Handler = object : Handler.Abstract() {
        override fun handle(request: Request, response: Response, callback: Callback): Boolean {
            val path = request.httpURI.path
            val matches = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
            val call = Call(request, response, callback, emptyList())
            val found = matches.firstOrNull { it.first.method == request.method }
            try {
                if (found == null) fail(if (matches.isEmpty()) 404 else 405, if (matches.isEmpty()) "no_route" else "method_not_allowed")
                val c = Call(request, response, callback, found.second.groupValues.drop(1))
                try {
                    synchronized(this@Service) { found.first.handler(c) }
                } catch (e: HttpError) {
                    if (!c.answered) throw e
                }
                if (!c.answered) c.empty(204)
            } catch (e: HttpError) {
                call.json(e.status, mapOf("error" to e.code) + e.extra)
            } catch (e: Exception) {
                System.err.println("[$name] ${request.method} $path failed: $e")
                call.json(500, "error" to "internal")
            }
            return true
        }
    }
}

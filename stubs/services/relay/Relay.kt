// Local replacement of the relay service (stands in for the remote relay): mailboxes that hold,
// hand out, acknowledge and delete envelopes, wake routes, peek tokens, and the live peek and
// stream WebSockets. Every mailbox token is checked from the x-mailbox-token header.
package stubs.services

import org.eclipse.jetty.server.Response
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer
import java.util.concurrent.CopyOnWriteArrayList

class Relay(private val wakeup: Wakeup) : Service("relay") {
    class Envelope(val id: String, val body: String, val receivedAt: Long, val expiresAt: Long, var ring: Boolean)

    class Mailbox(val id: String, val read: String, val admin: String, val write: String) {
        val envelopes = LinkedHashMap<String, Envelope>()
        val accepted = HashSet<String>()
        var peek: String? = null
        var wakeRoute: String? = null
        val peekSockets = CopyOnWriteArrayList<Session>()
        val streamSockets = CopyOnWriteArrayList<Session>()
    }

    val mailboxes = HashMap<String, Mailbox>()

    private fun box(c: Call, token: (Mailbox) -> String?): Mailbox {
        val box = mailboxes[c.params[0]] ?: fail(404, "not_found")
        if (!same(c.header("x-mailbox-token"), token(box))) fail(401, "bad_token")
        val now = System.currentTimeMillis()
        box.envelopes.values.removeIf { it.expiresAt < now }
        return box
    }

    private fun frame(vararg fields: Pair<String, Any?>) = Json.write(fields.toMap())
    private fun message(e: Envelope) = frame("type" to "message", "id" to e.id, "body" to e.body, "receivedAt" to e.receivedAt)

    private fun pending(box: Mailbox): Map<String, Any?> {
        val ids = box.envelopes.keys.sorted()
        val marker = if (ids.isEmpty()) "" else B64.url(sha256(ids.joinToString(","))).take(22)
        return mapOf("pending" to ids.isNotEmpty(), "ring" to box.envelopes.values.any { it.ring }, "marker" to marker)
    }

    private fun send(sockets: List<Session>, text: String) =
        sockets.forEach { if (it.isOpen) it.sendText(text, Callback.NOOP) }

    private fun changed(box: Mailbox) = send(box.peekSockets, Json.write(mapOf("type" to "pending") + pending(box)))

    init {
        on("POST", "/v1/mailboxes") { c ->
            val box = Mailbox(randomId(16), randomId(32), randomId(32), randomId(32))
            mailboxes[box.id] = box
            c.json(201, "id" to box.id, "read" to box.read, "admin" to box.admin, "write" to box.write)
        }
        on("DELETE", "/v1/mailboxes/{id}") { c ->
            val box = box(c) { it.admin }
            mailboxes.remove(box.id)
            (box.peekSockets + box.streamSockets).forEach { it.close(1000, "mailbox deleted", Callback.NOOP) }
        }
        on("POST", "/v1/mailboxes/{id}/envelopes") { c ->
            val box = box(c) { it.write }
            if (c.bytes.size > MAX_BODY) fail(413, "too_large")
            val id = c.body.str("id")
            val body = c.body.str("body")
            if (!SAFE.matches(id) || id.isEmpty() || !SAFE.matches(body)) fail(400, "bad_envelope")
            if (!box.accepted.add(id)) return@on c.json(200, "status" to "already")
            val now = System.currentTimeMillis()
            val envelope = Envelope(id, body, now, now + TTL, c.body.bool("ring"))
            box.envelopes[id] = envelope
            send(box.streamSockets, message(envelope))
            changed(box)
            if (!c.body.bool("quiet")) box.wakeRoute?.let { wakeup.push(it, envelope.ring) }
            c.json(201, "expiresAt" to envelope.expiresAt)
        }
        on("GET", "/v1/mailboxes/{id}/envelopes") { c ->
            val box = box(c) { it.read }
            val list = box.envelopes.values.map { mapOf("id" to it.id, "body" to it.body, "receivedAt" to it.receivedAt) }
            c.json(200, "now" to System.currentTimeMillis(), "envelopes" to list)
        }
        on("POST", "/v1/mailboxes/{id}/ack") { c ->
            val box = box(c) { it.read }
            c.body.list("ids").forEach { ack(box, it as? String ?: fail(400, "bad_request")) }
        }
        on("POST", "/v1/mailboxes/{id}/unring") { c ->
            val box = box(c) { it.write }
            c.body.list("ids").forEach { box.envelopes[it]?.ring = false }
            changed(box)
        }
        on("PUT", "/v1/mailboxes/{id}/wake-route") { c ->
            val box = box(c) { it.admin }
            val route = c.body.str("routeId")
            if (!wakeup.routes.containsKey(route)) fail(404, "unknown_route")
            box.wakeRoute = route
        }
        on("DELETE", "/v1/mailboxes/{id}/wake-route") { c -> box(c) { it.admin }.wakeRoute = null }
        on("POST", "/v1/mailboxes/{id}/peek-token") { c ->
            val box = box(c) { it.admin }
            box.peek = randomId(32)
            c.json(201, "token" to box.peek)
        }
        on("DELETE", "/v1/mailboxes/{id}/peek-token") { c ->
            val box = box(c) { it.admin }
            box.peek = null
            box.peekSockets.forEach { it.close(1000, "peek revoked", Callback.NOOP) }
        }
        on("GET", "/v1/mailboxes/{id}/peek") { c -> c.json(200, pending(box(c) { it.peek })) }
    }

    private fun ack(box: Mailbox, id: String) {
        if (box.envelopes.remove(id) == null) return
        send(box.streamSockets, frame("type" to "acked", "id" to id))
        changed(box)
    }

    override fun sockets(container: ServerWebSocketContainer) {
        container.addMapping("^/v1/mailboxes/[A-Za-z0-9_-]+/(peek|stream)$") { request, response, callback ->
            val parts = request.httpURI.path.split('/')
            val peek = parts[4] == "peek"
            val box = synchronized(this) { mailboxes[parts[3]] }
            val token = request.headers.get("x-mailbox-token")
            if (box == null || !same(token, if (peek) box.peek else box.read)) {
                Response.writeError(request, response, callback, if (box == null) 404 else 401)
                return@addMapping null
            }
            Socket(box, peek)
        }
    }

    /** One live socket: peek sockets get a pending frame now and on each change; stream sockets get messages and take acks. */
    inner class Socket(private val box: Mailbox, private val peek: Boolean) : Session.Listener.AbstractAutoDemanding() {
        private lateinit var mine: Session

        override fun onWebSocketOpen(session: Session) {
            super.onWebSocketOpen(session)
            mine = session
            synchronized(this@Relay) {
                if (peek) {
                    box.peekSockets += session
                    session.sendText(Json.write(mapOf("type" to "pending") + pending(box)), Callback.NOOP)
                } else {
                    box.streamSockets += session
                    box.envelopes.values.forEach { session.sendText(message(it), Callback.NOOP) }
                }
            }
        }

        override fun onWebSocketText(text: String) {
            if (peek) return
            val frame = runCatching { Json.parse(text) as? Map<*, *> }.getOrNull() ?: return
            val id = frame["id"] as? String ?: return
            if (frame["type"] == "ack") synchronized(this@Relay) { ack(box, id) }
        }

        override fun onWebSocketClose(statusCode: Int, reason: String?) {
            synchronized(this@Relay) { box.peekSockets.remove(mine); box.streamSockets.remove(mine) }
        }
    }

    companion object {
        val SAFE = Regex("^[A-Za-z0-9_.-]*$")
        const val TTL = 7L * 24 * 60 * 60 * 1000
        const val MAX_BODY = 1 shl 20
    }
}

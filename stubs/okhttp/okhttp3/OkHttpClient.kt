/*
 * Stand-in for OkHttp's client, as far as the app uses it: a builder with the connect timeout and
 * ping interval, and WebSockets. The sockets do real I/O through the JDK's java.net.http client.
 * (Several okhttp3 names hold the app's own classes, so the real jar cannot sit beside them.)
 */
package okhttp3

import java.net.URI
import java.net.http.HttpClient
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class OkHttpClient private constructor(builder: Builder) {
    val connectTimeoutMillis: Long = builder.connectTimeoutMillis
    val pingIntervalMillis: Long = builder.pingIntervalMillis
    val retryOnConnectionFailure: Boolean = builder.retryOnConnectionFailure
    /** The app's request limits (okhttp3.Dispatcher, an app class; kept, not needed by the sockets). */
    val dispatcher: Any? = builder.dispatcher

    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(connectTimeoutMillis))
        .build()

    class Builder {
        internal var connectTimeoutMillis = 10_000L
        internal var pingIntervalMillis = 0L
        internal var retryOnConnectionFailure = true
        internal var dispatcher: Any? = null

        fun connectTimeout(timeout: Long, unit: TimeUnit) = apply { connectTimeoutMillis = unit.toMillis(timeout) }
        fun pingInterval(interval: Long, unit: TimeUnit) = apply { pingIntervalMillis = unit.toMillis(interval) }
        fun retryOnConnectionFailure(retry: Boolean) = apply { retryOnConnectionFailure = retry }
        fun dispatcher(dispatcher: Any) = apply { this.dispatcher = dispatcher }
        fun build() = OkHttpClient(this)
    }

    /** Opens a WebSocket to [request]'s URL (http/https become ws/wss) with its headers. */
    fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
        val socket = JdkWebSocket(listener)
        val uri = URI(checkNotNull(request.url).replaceFirst(Regex("^http"), "ws"))
        val builder = http.newWebSocketBuilder().connectTimeout(Duration.ofMillis(connectTimeoutMillis))
        for ((name, value) in request.headers.orEmpty()) builder.header(name, value)
        builder.buildAsync(uri, socket).whenComplete { ws, error ->
            if (error != null) socket.failed(error.cause ?: error) else socket.opened(ws, pingIntervalMillis)
        }
        return socket
    }

    private class JdkWebSocket(private val listener: WebSocketListener) : WebSocket, java.net.http.WebSocket.Listener {
        @Volatile private var ws: java.net.http.WebSocket? = null
        private val done = AtomicBoolean(false)
        private val text = StringBuilder()
        private var ping: ScheduledFuture<*>? = null

        fun opened(ws: java.net.http.WebSocket, pingMillis: Long) {
            this.ws = ws
            if (done.get()) {
                ws.abort()
                return
            }
            if (pingMillis > 0) {
                ping = pinger.scheduleAtFixedRate({
                    runCatching { ws.sendPing(java.nio.ByteBuffer.allocate(0)) }.onFailure { failed(it) }
                }, pingMillis, pingMillis, TimeUnit.MILLISECONDS)
            }
            listener.onOpen(this, Response(101))
        }

        fun failed(t: Throwable) {
            if (!done.compareAndSet(false, true)) return
            ping?.cancel(false)
            ws?.abort()
            listener.onFailure(this, t, null)
        }

        override fun onOpen(webSocket: java.net.http.WebSocket) = webSocket.request(1)

        override fun onText(webSocket: java.net.http.WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val message = text.toString()
                text.setLength(0)
                if (!done.get()) listener.onMessage(this, message)
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: java.net.http.WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            if (done.compareAndSet(false, true)) {
                ping?.cancel(false)
                runCatching { webSocket.sendClose(statusCode, "") }
                listener.onClosed(this, statusCode, reason)
            }
            return null
        }

        override fun onError(webSocket: java.net.http.WebSocket, error: Throwable) = failed(error)

        override fun send(text: String): Boolean {
            val ws = ws ?: return false
            if (done.get()) return false
            ws.sendText(text, true).exceptionally { failed(it); null }
            return true
        }

        override fun close(code: Int, reason: String?): Boolean {
            if (!done.compareAndSet(false, true)) return false
            ping?.cancel(false)
            ws?.sendClose(code, reason ?: "")?.whenComplete { _, _ -> ws?.abort() }
            return true
        }

        override fun cancel() {
            done.set(true)
            ping?.cancel(false)
            ws?.abort()
        }
    }

    private companion object {
        val pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "okhttp-ping").apply { isDaemon = true } }
    }
}

/*
 * Keeps one WebSocket per key open against the relay host: keep reconciles the set with a desired
 * map and closeAll tears everything down. Each Conn passes incoming text to the handler one
 * message at a time, along with a reply callback. On close or failure a Conn schedules a reopen
 * with capped exponential backoff, which the closed flag stops. All instances share one lazily
 * built client.
 */
package app.spirit.messenger.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One socket per key. Each connection hands its messages to the handler one at a time and
 * reconnects on its own.
 */
internal class LiveSockets(private val scope: CoroutineScope, private val relayUrl: String) {
    /**
     * Drops connections whose key is missing from live or whose path or token changed, then opens
     * one for every key not present, so a changed spec is closed and reopened in one call; the
     * instance lock keeps keep and closeAll from interleaving.
     */
    fun keep(live: LinkedHashMap<String, Pair<String, String>>, prompt: suspend (String, String, (String) -> Unit) -> Unit) = synchronized(this) {
        conns.entries.removeAll { (key, conn) ->
            val refreshed = live[key]
            val keep = refreshed?.first == conn.path && refreshed.second == conn.token
            if (!keep) {
                // Set before closing the socket so the resulting lost() returns without scheduling
                // a reopen.
                conn.closed = true
                conn.healthy = false
                conn.retry?.cancel()
                conn.socket?.close(1000, null)
            }
            !keep
        }
        for ((key, spec) in live) if (!conns.containsKey(key)) {
            val conn = Conn(key, spec.first, spec.second, prompt)
            conn.open()
            conns[key] = conn
        }
    }

    @Synchronized fun closeAll() {
        for (conn in conns.values) {
            conn.closed = true
            conn.healthy = false
            conn.retry?.cancel()
            conn.socket?.close(1000, null)
        }
        conns.clear()
    }

    private val client = shared
    private val conns = ConcurrentHashMap<String, Conn>()

    inner class Conn(
        val key: String,
        val path: String,
        val token: String,
        private val handler: suspend (String, String, (String) -> Unit) -> Unit,
    ) {
        // Held around each handler call so one socket's messages are handled in arrival order,
        // never concurrently.
        val order = Mutex()
        @Volatile var socket: WebSocket? = null
        @Volatile var healthy = false
        @Volatile var closed = false
        var retry: Job? = null
        private var attempt = 0

        fun open() {
            if (closed) return
            val request = Request.Builder().url(relayUrl.trimEnd('/') + path).header("x-mailbox-token", token).build()
            socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A successful open resets the backoff.
                    attempt = 0
                    healthy = true
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // One at a time, off the read loop.
                    scope.launch {
                        order.withLock {
                            // Handler failures are swallowed; the reply callback sends on the
                            // socket that delivered the message.
                            runCatching { handler(key, text) { webSocket.send(it) } }
                        }
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost()
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost()
            })
        }

        private fun lost() {
            healthy = false
            if (closed) return
            // Cancels any pending reopen so each connection has at most one scheduled retry.
            retry?.cancel()
            retry = scope.launch {
                // Attempt 0 waits 5000 ms, attempt 3 waits 40000 ms, and attempt 6 or higher gives
                // 320000 ms, capped to 300000 ms.
                delay((5_000L shl attempt.coerceAtMost(6)).coerceAtMost(300_000L))
                attempt++
                open()
            }
        }
    }

    companion object {
        // One client shared by every instance.
        private val shared: OkHttpClient by lazy {
            // The ping interval lets OkHttp fail a silent connection, which reaches lost() through
            // onFailure.
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .dispatcher(Dispatcher().apply { maxRequests = 25; maxRequestsPerHost = 25 })
                .build()
        }
    }
}

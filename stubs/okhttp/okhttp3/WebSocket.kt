/*
 * Stand-in for OkHttp's WebSocket: the calls the app makes on an open socket.
 */
package okhttp3

interface WebSocket {
    fun send(text: String): Boolean
    fun close(code: Int, reason: String?): Boolean
    fun cancel()
}

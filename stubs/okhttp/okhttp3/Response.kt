/*
 * Stand-in for OkHttp's Response, as handed to a WebSocket listener: the status code.
 */
package okhttp3

class Response(val code: Int)

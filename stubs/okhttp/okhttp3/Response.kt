/*
 * Stand-in for OkHttp's Response, as handed to a WebSocket listener: the status code, and the body
 * that a copy made through newBuilder can replace.
 */
package okhttp3

class Response(val code: Int, val body: ResponseBody = ResponseBody.EMPTY) {
    fun newBuilder(): Builder = Builder(this)

    class Builder(private val response: Response) {
        var body: ResponseBody = response.body
        fun build(): Response = Response(response.code, body)
    }
}

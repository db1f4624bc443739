/*
 * Stand-in for OkHttp's ResponseBody: a body's content type and length and its bytes.
 */
package okhttp3

abstract class ResponseBody {
    abstract fun contentType(): String?
    abstract fun contentLength(): Long
    abstract fun bytes(): ByteArray

    companion object {
        @JvmField val EMPTY: ResponseBody = object : ResponseBody() {
            override fun contentType(): String? = null
            override fun contentLength(): Long = 0
            override fun bytes(): ByteArray = ByteArray(0)
        }
    }
}

/*
 * Stand-in for OkHttp's UnreadableResponseBody: keeps a stripped body's content type and length;
 * reading its bytes fails.
 */
package okhttp3.internal

import okhttp3.ResponseBody

class UnreadableResponseBody(private val type: String?, private val length: Long) : ResponseBody() {
    override fun contentType(): String? = type
    override fun contentLength(): Long = length
    override fun bytes(): ByteArray = throw IllegalStateException("Unreadable ResponseBody! These Response objects have bodies that are stripped by CacheInterceptor.")
}

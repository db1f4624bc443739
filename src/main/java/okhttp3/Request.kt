/*
 * A request to a URL with its headers, as the live sockets open them (Request.Builder().url(...)
 * .header(...).build()). The optimizer merged the app's contact exchange into this name as well;
 * that role is not written yet.
 */
package okhttp3

class Request internal constructor(@JvmField val url: String, @JvmField val headers: Map<String, String>) {

    class Builder {
        private var url: String? = null
        private val headers = LinkedHashMap<String, String>()

        fun url(url: String) = apply { this.url = url }

        /** Sets [name] to [value], replacing an earlier value. */
        fun header(name: String, value: String) = apply { headers[name] = value }

        fun build(): Request = Request(checkNotNull(url) { "url == null" }, LinkedHashMap(headers))
    }
}

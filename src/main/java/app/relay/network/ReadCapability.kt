/*
 * Wraps one string, either a secret token or a service base URL, with a kind byte that picks how
 * the constructor checks it and how toString prints it. URL kinds (7 and 8, plus kind 5 from the
 * no-argument constructor) trim trailing slashes and reject non-HTTPS hosts, except a fixed set of
 * local names. Token kinds pass the value to checkToken. The three request overloads append a path
 * to the stored string, make one HttpURLConnection call and wrap the status and body in a response
 * type, while handleEmoji lets the same object act as an emoji2 callback that flags text equal to
 * the token.
 */
package app.relay.network

import android.text.TextUtils
import androidx.emoji2.text.EmojiProcessor.EmojiProcessCallback
import androidx.emoji2.text.TypefaceEmojiRasterizer
import app.spirit.identity.IdentityProtocolException
import app.spirit.identity.IdentityResponse
import app.spirit.identity.MarketResponse
import app.relay.network.CapabilitiesKt.checkToken
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Holds either a capability token or a service base URL; [kind] selects validation and printing. */
class ReadCapability : EmojiProcessCallback<Any> {
    /**
     * Set once in a constructor and read only by toString.
     */
    private val kind: Byte
    val token: String

    /**
     * Kinds 2, 7 and 8 skip checkToken. Kinds 7 and 8 instead parse the value as a URL, so a
     * malformed value throws from URL before the HTTPS check. Any kind not listed, including 0 and
     * 9, goes through checkToken.
     */
    constructor(token: String, kind: Byte) {
        this.kind = kind
        when (kind.toInt()) {
            2 -> this.token = token
            4 -> { this.token = token; checkToken(token) }
            6 -> { this.token = token; checkToken(token) }
            7 -> {
                // Trimming means a base given as host/api/ or host/api both join with a path such
                // as /x into host/api/x, without a doubled slash.
                this.token = token.trimEnd('/')
                val url = URL(this.token)
                // Plain HTTP is only accepted for local development hosts.
                val local = setOf("localhost", "127.0.0.1", "10.0.2.2").contains(url.host)
                require(url.protocol == "https" || (url.protocol == "http" && local)) { "identity service must use HTTPS" }
            }
            8 -> {
                this.token = token.trimEnd('/')
                val url = URL(this.token)
                val local = setOf("localhost", "127.0.0.1", "10.0.2.2").contains(url.host)
                require(url.protocol == "https" || (url.protocol == "http" && local)) { "market service must use HTTPS" }
            }
            else -> { this.token = token; checkToken(token) }
        }
    }

    /**
     * Builds a kind 5 relay base from the configured relay URL and runs it through the same HTTPS
     * check; kind 5 has no toString case, so it prints in the default Object form.
     */
    constructor(relayUrl: String) {
        kind = 5
        token = relayUrl.trimEnd('/')
        val url = URL(token)
        val local = setOf("localhost", "127.0.0.1", "10.0.2.2").contains(url.host)
        require(url.protocol == "https" || (url.protocol == "http" && local)) { "relay must use HTTPS" }
    }

    // Stores the token as given, without validation.
    constructor(token: String, kind: Byte, unchecked: Boolean) {
        this.kind = kind
        this.token = token
    }

    /**
     * Returns the object itself, so a caller reading the callback result gets this capability
     * back.
     */
    override fun getResult(): Any = this

    // Marks a sequence equal to the token as excluded from emoji replacement.
    override fun handleEmoji(charSequence: CharSequence, start: Int, end: Int, rasterizer: TypefaceEmojiRasterizer): Boolean {
        // The span from start to end must equal the token text exactly. On a match, the cached
        // flags keep their low two bits and gain the value 4 (1 becomes 5), and returning false
        // stops further processing.
        if (TextUtils.equals(charSequence.subSequence(start, end), token)) { rasterizer.mCache = rasterizer.mCache and 3 or 4; return false }
        return true
    }

    /**
     * The body is sent with fixed-length streaming, so the length is exactly body.size, and
     * contentType defaults to JSON. Redirects are not followed, so a 3xx response comes back as
     * its own status.
     */
    fun request(method: String, path: String, headers: Map<String, String>, body: ByteArray?, contentType: String?): MarketResponse {
        val connection = URL(token + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method; connection.connectTimeout = 15_000; connection.readTimeout = 30_000; connection.useCaches = false; connection.instanceFollowRedirects = false
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) { connection.doOutput = true; connection.setRequestProperty("content-type", contentType ?: "application/json"); connection.setFixedLengthStreamingMode(body.size); connection.outputStream.use { it.write(body) } }
            // Reading responseCode sends the request. Codes of 400 and up are read from
            // errorStream, and a null stream gives an empty body.
            val status = connection.responseCode
            // Response bodies are capped at 8 MiB.
            val bytes = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { input ->
                val buffer = ByteArrayOutputStream(); val temp = ByteArray(64 * 1024)
                // The size check runs after each chunk is written, so the buffer can hold up to
                // 8,388,608 plus one 65,536-byte read before the exception is thrown.
                while (true) { val count = input.read(temp); if (count < 0) break; buffer.write(temp, 0, count); if (buffer.size() > 8 * 1024 * 1024) throw IdentityProtocolException("response too large") }
                buffer.toByteArray()
            } ?: ByteArray(0)
            return MarketResponse(status, bytes)
        } finally { connection.disconnect() }
    }

    /**
     * Same flow with a UTF-8 JSON string body. The response is read whole with no size cap and
     * decoded as UTF-8, and is empty when there is no stream.
     */
    fun request(method: String, path: String, headers: Map<String, String> = emptyMap(), body: String? = null): IdentityResponse {
        val connection = URL(token + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method; connection.connectTimeout = 15_000; connection.readTimeout = 30_000; connection.useCaches = false; connection.instanceFollowRedirects = false
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) { connection.doOutput = true; connection.setRequestProperty("content-type", "application/json"); connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
            val status = connection.responseCode
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            } ?: ""
            return IdentityResponse(status, text)
        } finally { connection.disconnect() }
    }

    /**
     * Only the optional x-mailbox-token header is set here, so this overload carries no other
     * request headers.
     */
    fun request(method: String, path: String, mailboxToken: String?, body: String?): TransportResponse {
        val connection = URL(token + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method; connection.connectTimeout = 15_000; connection.readTimeout = 30_000; connection.useCaches = false; connection.instanceFollowRedirects = false
            if (mailboxToken != null) connection.setRequestProperty("x-mailbox-token", mailboxToken)
            if (body != null) { connection.doOutput = true; connection.setRequestProperty("content-type", "application/json"); connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
            val status = connection.responseCode
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            } ?: ""
            return TransportResponse(status, text)
        } finally { connection.disconnect() }
    }

    /**
     * Kinds 0, 4 and 6 print a redacted label and kind 9 prints the raw token in angle brackets.
     * Every other kind, including the URL kinds, falls back to Object's class-and-hash form.
     */
    override fun toString(): String = when (kind.toInt()) {
        0 -> "ReadCapability(redacted)"
        4 -> "AdminCapability(redacted)"
        6 -> "WriteCapability(redacted)"
        9 -> "<$token>"
        else -> super.toString()
    }
}

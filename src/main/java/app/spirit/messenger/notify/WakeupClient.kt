/*
 * Updates or deletes a push route on the wakeup service over HTTP. Each call builds a connection
 * with open, which fixes the method, timeouts and an optional bearer secret. It then hands that
 * connection to send, which writes any JSON body, reads the status and body, and always
 * disconnects. The base address is checked once at construction, so every later request inherits
 * its scheme and host.
 */
package app.spirit.messenger.notify

import app.relay.crypto.Puzzles
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client for the wakeup service's route endpoints.
 */
class WakeupClient(url: String) {
    @JvmField
    val solvePuzzles = Puzzles::solve

    @JvmField
    val base = url.trimEnd('/')

    init {
        // An unparsable address throws here, before the scheme check runs.
        val parsed = URL(base)
        // Plain HTTP is only accepted for local development hosts.
        require(parsed.protocol == "https" ||
            (parsed.protocol == "http" && parsed.host in setOf("localhost", "127.0.0.1", "10.0.2.2"))
        ) { "wakeup service must use HTTPS" }
    }

    class Route(@JvmField val routeId: String, @JvmField val routeSecret: String) {
        /**
         * Both fields are hidden, so logging a Route never prints its secret.
         */
        override fun toString() = "Route(redacted)"
    }

    fun deleteRoute(route: Route) {
        val code = send(open("DELETE", "/v1/routes/${route.routeId}", route.routeSecret), null).first
        // A 401 or 404 is accepted like 204; any other code throws.
        if (code != 204 && code != 401 && code != 404) throw IllegalStateException("delete refused ($code)")
    }

    fun updateRoute(route: Route, deviceToken: String) {
        // The token is spliced into the JSON unescaped, and this pattern admits no quote or
        // backslash.
        if (!deviceToken.matches(DEVICE_TOKEN)) throw IllegalArgumentException("unexpected push token")
        val code = send(
            open("PUT", "/v1/routes/${route.routeId}", route.routeSecret),
            """{"token":"$deviceToken"}""",
        ).first
        // Redirects are not followed, so a 3xx status also lands here and throws.
        if (code != 200) throw IllegalStateException("update refused ($code)")
    }

    fun open(method: String, path: String, secret: String?): HttpURLConnection =
        (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            instanceFollowRedirects = false
            if (secret != null) setRequestProperty("authorization", "Bearer $secret")
        }

    companion object {
        @JvmField
        val ROUTE_ID = Regex("^[A-Za-z0-9_-]{22}$")
        @JvmField
        val SECRET   = Regex("^[A-Za-z0-9_-]{43}$")
        @JvmField
        val DEVICE_TOKEN = Regex("^[A-Za-z0-9_:-]{64,512}$")
        @JvmField
        val CHALLENGE = Regex("^v2\\.wakeup\\.[0-9]{1,2}\\.[0-9]{1,2}\\.[0-9]{1,16}\\.[0-9a-f]{32}\\.[A-Za-z0-9_-]{43}$")

        @JvmStatic
        fun send(connection: HttpURLConnection, body: String?): Pair<Int, String> = try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("content-type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // From status 400 up the body is read from errorStream. If that stream is null, the
            // body is an empty string.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            code to (stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "")
        } finally {
            // Disconnect runs even when writing or reading throws, and the exception still reaches
            // the caller.
            connection.disconnect()
        }

    }
}

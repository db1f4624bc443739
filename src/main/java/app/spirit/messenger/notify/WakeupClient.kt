/*
 * Updates or deletes a push route on the wakeup service over HTTP. Each call builds a connection
 * with open, which fixes the method, timeouts and an optional bearer secret. It then hands that
 * connection to send, which writes any JSON body, reads the status and body, and always
 * disconnects. The base address is checked once at construction, so every later request inherits
 * its scheme and host.
 */
package app.spirit.messenger.notify

import androidx.tracing.Trace
import app.relay.crypto.Puzzles
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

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

    /** Registers a route for the device token behind the service's puzzles; refusals throw. */
    fun register(token: String): Route? {
        val client = this
        // Registers a wakeup route for the captured device token and returns a Route, or
        // null; a token that does not match DEVICE_TOKEN is rejected before any request is
        // made.
        if (WakeupClient.DEVICE_TOKEN.matches(token)) {
            // The first POST asks for puzzles; only status 200 with challenge, count and
            // bits present in the body goes on.
            val (status, body) = WakeupClient.send(client.open("POST", "/v1/puzzles", null), "{}")
            if (status == 200) {
                val challenge = Trace.field(body, "challenge")
                if (challenge != null) {
                    val count = Trace.number(body, "count")
                    if (count != null) {
                        val puzzleCount = count.toInt()
                        val bits = Trace.number(body, "bits")
                        if (bits != null) {
                            val puzzleBits = bits.toInt()
                            // The challenge must match CHALLENGE, the count must be 1 to
                            // 64 and the bits 1 to 28 before any solving is done, so the
                            // work is capped no matter what the server sends.
                            if (WakeupClient.CHALLENGE.matches(challenge) &&
                                puzzleCount in 1..64 && puzzleBits in 1..28
                            ) {
                                // Solves puzzles for the challenge with ".route" appended
                                // and joins the results into an object holding the
                                // challenge and a nonces array; for example, challenge abc
                                // with two results gives
                                // {"challenge":"abc","nonces":[x,y]}, with each element
                                // rendered by the given transform.
                                val proof = (client.solvePuzzles.invoke(challenge + ".route", puzzleCount, puzzleBits) as List<*>)
                                    .joinToString(
                                        ",",
                                        "{\"challenge\":\"" + challenge + "\",\"nonces\":[",
                                        "]}",
                                        transform = { "\"$it\"" }
                                    )
                                // The token is written into the JSON as it is; the earlier
                                // DEVICE_TOKEN check is what limits its contents.
                                val (routeStatus, routeBody) = WakeupClient.send(
                                    client.open("POST", "/v1/routes", null),
                                    "{\"proof\":" + proof + ",\"token\":\"" + token + "\"}"
                                )
                                // Only status 201 counts as acceptance; any other status
                                // is reported together with its number.
                                if (routeStatus == 201) {
                                    // routeId and routeSecret must each match their
                                    // pattern; a value that is missing or does not match
                                    // is treated the same way.
                                    val routeId = Trace.field(routeBody, "routeId")
                                        ?.takeIf { WakeupClient.ROUTE_ID.matches(it) }
                                    if (routeId != null) {
                                        val secret = Trace.field(routeBody, "routeSecret")
                                            ?.takeIf { WakeupClient.SECRET.matches(it) }
                                        if (secret != null) {
                                            return WakeupClient.Route(routeId, secret)
                                        }
                                        `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$2`("no secret")
                                        return null
                                    }
                                    `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$2`("no route")
                                } else {
                                    `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$2`("route refused (" + routeStatus + ")")
                                }
                            } else {
                                `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$1`("unreasonable puzzles")
                            }
                        } else {
                            `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$2`("no bits")
                        }
                    } else {
                        `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$2`("no count")
                    }
                } else {
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$2`("no challenge")
                }
            } else {
                `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$2`("puzzles refused (" + status + ")")
            }
        } else {
            `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$1`("unexpected push token")
        }
        return null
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

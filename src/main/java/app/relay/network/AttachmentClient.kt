/*
 * Downloads and deletes attachment blobs over HTTP with a bearer token, against a base URL
 * validated at construction. Each call gets its connection from open, which fixes timeouts and
 * turns off caching and redirects, and each call disconnects in a finally block whatever the
 * outcome.
 */
package app.relay.network

import app.relay.crypto.Puzzles

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class AttachmentClient(baseUrl: String) {
    internal val solvePuzzles: (String, Int, Int) -> List<*> = Puzzles::solve
    /**
     * Trailing slashes are stripped so that joining with paths that begin with '/' never produces
     * a double slash.
     */
    private val base = baseUrl.trimEnd('/')

    init {
        val url = URL(base)
        val loopback = url.host in setOf("localhost", "127.0.0.1", "10.0.2.2")
        // Plain HTTP is allowed only for the listed loopback hosts. Any other scheme or host
        // throws IllegalArgumentException, so a bad base URL fails when the client is built.
        require(url.protocol == "https" || (url.protocol == "http" && loopback)) {
            "attachments must use HTTPS"
        }
    }

    /** Delete an attachment: a 204/404 both mean it is gone. */
    fun delete(blobId: String, token: String) {
        val connection = open("DELETE", "/v1/blobs/$blobId")
        try {
            connection.setRequestProperty("authorization", "Bearer $token")
            val code = connection.responseCode
            // Only 204 and 404 count as success; any other status, 200 included, throws.
            if (code != 204 && code != 404) throw RelayException(code, "delete refused")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Stream a blob straight to [file], failing unless exactly
     * [expectedLength] bytes arrive.
     */
    fun download(blobId: String,
                 token: String,
                 file: File,
                 expectedLength: Long) {
        val connection = open("GET", "/v1/blobs/$blobId")
        try {
            connection.setRequestProperty("authorization", "Bearer $token")
            val code = connection.responseCode
            if (code == 404) throw AttachmentGoneException("attachment gone")
            if (code != 200) throw RelayException(code, "download refused")
            var total = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before the write, so an over-long body stops before the
                        // extra chunk is written, though earlier chunks stay in the file.
                        if (total > expectedLength) {
                            throw java.io.IOException("blob longer than expected")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Catches a stream that ends early; for example, an expectedLength of 100 with 60
            // bytes read throws here.
            if (total != expectedLength) {
                throw java.io.IOException("blob shorter than expected")
            }
        } finally {
            connection.disconnect()
        }
    }

    internal fun open(method: String, path: String): HttpURLConnection {
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.useCaches = false
        // A redirect comes back as its own status code, which delete and download then refuse
        // instead of following.
        connection.instanceFollowRedirects = false
        return connection
    }

    internal companion object {
        val BLOB = Regex(""""blob":"([0-9]{1,10}/[A-Za-z0-9_-]{22})"""")

        fun bodyText(connection: HttpURLConnection): String {
            val stream = if (connection.responseCode >= 400) {
                connection.errorStream
            } else {
                connection.inputStream
            }
            return stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        }
    }
}

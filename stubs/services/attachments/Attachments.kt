// Local replacement of the attachment blob service (stands in for the remote attachments server):
// stores blobs uploaded with a solved puzzle bound to their size, serves them to the holder of the
// download token and deletes them for the holder of the upload token (tokens kept as hashes).
package stubs.services

class Attachments(private val puzzles: Puzzles) : Service("attachments") {
    class Blob(val bytes: ByteArray, val downloadHash: String, val uploadHash: String)

    val blobs = HashMap<String, Blob>()

    private fun blob(c: Call): Pair<String, Blob> {
        val id = "${c.params[0]}/${c.params[1]}"
        return id to (blobs[id] ?: fail(404, "not_found"))
    }

    private fun tokenHash(c: Call) = B64.url(sha256((c.bearer() ?: fail(401, "no_token")).toByteArray(Charsets.US_ASCII)))

    init {
        on("POST", "/v1/puzzles") { c ->
            val size = c.body.long("size")
            if (size !in 1..MAX_SIZE) fail(413, "too_large")
            c.json(200, puzzles.issue("attachments"))
        }
        on("POST", "/v1/blobs") { c ->
            val proof = runCatching { Json.parse(c.header("x-spirit-proof") ?: "") }.getOrNull()
            val download = c.header("x-spirit-download-hash") ?: ""
            val upload = c.header("x-spirit-upload-hash") ?: ""
            if (!HASH.matches(download) || !HASH.matches(upload)) fail(400, "bad_hash")
            if (c.bytes.size > MAX_SIZE) fail(413, "too_large")
            puzzles.check("attachments", proof, c.bytes.size.toString())
            val id = "${System.currentTimeMillis() / 86_400_000}/${randomId(16)}"
            blobs[id] = Blob(c.bytes, download, upload)
            // Written as text: the app reads the address with a pattern that wants a bare '/'.
            c.jsonText(201, "{\"blob\":\"$id\"}")
        }
        on("GET", "/v1/blobs/{n}/{id}") { c ->
            val (_, blob) = blob(c)
            if (!same(tokenHash(c), blob.downloadHash)) fail(401, "bad_token")
            c.reply(200, blob.bytes, "application/octet-stream")
        }
        on("DELETE", "/v1/blobs/{n}/{id}") { c ->
            val (id, blob) = blob(c)
            if (!same(tokenHash(c), blob.uploadHash)) fail(401, "bad_token")
            blobs.remove(id)
        }
    }

    companion object {
        const val MAX_SIZE = 100L shl 20
        val HASH = Regex("^[A-Za-z0-9_-]{43}$")
    }
}

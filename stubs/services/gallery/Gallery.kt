// Local replacement of the gallery service (stands in for the remote gallery server): enrols an
// Ed25519 identity key against a purpose-5 ticket, stores public and sealed items (media and
// thumbnail; sealed ones served only for their bearer token, kept as a hash), and keeps each
// owner's published profile (manifest, profile id and the uploaded manifest asset's id and key),
// signed by the messenger identity key over `spirit-gallery-profile-v1\n<profile id>`. Owner calls carry an Ed25519 signature over
// `spirit-gallery-v1\nMETHOD\nPATH\nKEY\nTIME\nb64url(sha256(body))`.
package stubs.services

class Gallery(private val enroll: TicketKey) : Service("gallery") {
    class Item(val owner: String, val contentType: String, val durationMs: Long?, val tokenHash: String?) {
        var media: ByteArray? = null
        var thumb: ByteArray? = null
    }

    val accounts = HashMap<String, String>()
    val items = HashMap<String, Item>()
    val profiles = HashMap<String, Map<String, Any?>>()

    private fun owner(c: Call): String {
        val key = c.header("x-spirit-gallery") ?: fail(401, "unsigned")
        val time = c.header("x-spirit-time") ?: fail(401, "unsigned")
        if (!accounts.containsKey(key)) fail(401, "not_enrolled")
        val canonical = "spirit-gallery-v1\n${c.method}\n${c.path}\n$key\n$time\n${B64.url(sha256(c.bytes))}"
        if (!ed25519Verify(key, canonical.toByteArray(), c.header("x-spirit-signature"))) fail(401, "bad_signature")
        return key
    }

    private fun own(c: Call): Item = (items[c.params[0]] ?: fail(404, "not_found")).also { if (it.owner != owner(c)) fail(403, "not_owner") }

    private fun readable(c: Call): Item {
        val item = items[c.params[0]] ?: fail(404, "not_found")
        if (item.tokenHash != null && !same(B64.url(sha256(c.bearer() ?: "")), item.tokenHash)) fail(401, "bad_token")
        return item
    }

    private fun hash(token: String?) = token?.let { B64.url(sha256(it)) }

    init {
        on("POST", "/v1/enroll") { c ->
            val key = c.body.str("identityKey").trimEnd('=')
            accounts[key]?.let { return@on c.json(200, "account" to it) }
            val ticket = B64.any(c.body.str("ticket"))
            if (!enroll.verify(ticket, enroll.registration(5))) fail(403, "bad_ticket")
            if (!enroll.spend(ticket)) fail(409, "ticket_used")
            accounts[key] = "gal_" + randomId(16)
            c.json(200, "account" to accounts[key])
        }
        on("POST", "/v1/items") { c ->
            val owner = owner(c)
            val sealed = c.body.bool("sealed")
            val token = c.body.optStr("token")
            if (sealed && token == null) fail(400, "token_required")
            val id = randomId(16)
            items[id] = Item(owner, c.body.str("contentType"), c.body.opt("durationMs") as? Long, hash(token.takeIf { sealed }))
            c.json(201, "id" to id)
        }
        on("PUT", "/v1/items/{id}/media") { c -> own(c).media = c.bytes }
        on("PUT", "/v1/items/{id}/thumb") { c -> own(c).thumb = c.bytes }
        on("GET", "/v1/items/{id}/media") { c -> readable(c).let { c.reply(200, it.media ?: fail(404, "not_found"), it.contentType) } }
        on("GET", "/v1/items/{id}/thumb") { c -> c.reply(200, readable(c).thumb ?: fail(404, "not_found"), "image/jpeg") }
        on("DELETE", "/v1/items/{id}") { c -> own(c); items.remove(c.params[0]) }
        on("PUT", "/v1/items/{id}/token") { c ->
            val item = own(c)
            items[c.params[0]] = Item(item.owner, item.contentType, item.durationMs, hash(c.body.str("token"))).also { it.media = item.media; it.thumb = item.thumb }
        }
        on("PUT", "/v1/profile") { c ->
            val owner = owner(c)
            val identity = c.body.str("identityKey").trimEnd('=')
            val manifest = c.body.str("manifest")
            val profile = c.body.str("profile")
            val signed = "spirit-gallery-profile-v1\n$profile".toByteArray()
            if (!ed25519Verify(identity, signed, c.body.str("signature"))) fail(400, "bad_signature")
            profiles[identity] = mapOf("identityKey" to identity, "profile" to profile, "manifest" to manifest, "signature" to c.body.str("signature"),
                "assetId" to c.body.optStr("assetId"), "assetKey" to c.body.optStr("assetKey"), "owner" to owner)
        }
        on("DELETE", "/v1/profile") { c -> owner(c).let { o -> profiles.values.removeIf { it["owner"] == o } } }
        on("GET", "/v1/profile") { c -> c.json(200, profiles[(c.query("key") ?: "").trimEnd('=')] ?: fail(404, "not_found")) }
    }
}

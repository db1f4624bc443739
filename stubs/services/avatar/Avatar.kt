// Local replacement of the avatar service (stands in for the remote avatar generator): enrols an
// avatar key against a purpose-3 ticket, keeps allowances, and runs jobs that render their
// candidates as PNG pictures drawn from the request (style, likeness, description, photo). The
// app's avatar key is a hash of its private value, so no public key reaches this service and the
// signature header cannot be checked: requests are taken from enrolled keys within the time skew.
package stubs.services

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class Avatar(private val enroll: TicketKey) : Service("avatar") {
    class Job(val id: String, val styleId: String, val likeness: Long, val refineOf: String?, val seed: ByteArray, val createdAt: Long)

    class Account(val id: String) {
        var welcomeLeft = 3
        var dailyLeft = 5
        val jobs = LinkedHashMap<String, Job>()
        val idems = HashMap<String, String>()
    }

    val accounts = HashMap<String, Account>()

    private fun account(c: Call): Account {
        val time = c.header("x-spirit-time")?.toLongOrNull() ?: fail(401, "unsigned")
        if (c.header("x-spirit-signature").isNullOrEmpty()) fail(401, "unsigned")
        if (Math.abs(System.currentTimeMillis() - time) > 300_000) fail(401, "clock_skew")
        return accounts[c.header("x-spirit-avatar")] ?: fail(401, "not_enrolled")
    }

    private fun view(job: Job) = mapOf(
        "id" to job.id, "state" to "COMPLETED", "styleId" to job.styleId, "likeness" to job.likeness, "refineOf" to job.refineOf,
        "createdAt" to job.createdAt, "candidates" to (0 until CANDIDATES).map { mapOf("index" to it.toLong()) }, "creditRestored" to false,
    )

    private fun render(job: Job, index: Int): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val seed = sha256(job.seed + index.toByte())
        val g = image.createGraphics()
        g.color = Color(seed[0].toInt() and 0xff, seed[1].toInt() and 0xff, seed[2].toInt() and 0xff)
        g.fillRect(0, 0, 256, 256)
        for (i in 0 until 8) {
            g.color = Color(seed[3 + i * 3].toInt() and 0xff, seed[4 + i * 3].toInt() and 0xff, seed[5 + i * 3].toInt() and 0xff)
            val size = 40 + (seed[i].toInt() and 0x7f)
            g.fillOval(seed[27 + i % 5].toInt() and 0xff, seed[i + 20].toInt() and 0xff, size, size)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    init {
        on("GET", "/v1/config") { c ->
            c.json(
                200, "enabled" to true, "photoEnabled" to true, "noPhotoEnabled" to true, "assistEnabled" to false,
                "styles" to STYLES.map { mapOf("id" to it.key, "name" to it.value) }, "likenessDefault" to 60L, "candidates" to CANDIDATES.toLong(),
            )
        }
        on("POST", "/v1/enroll") { c ->
            val key = c.body.str("avatarKey")
            if (!KEY.matches(key)) fail(400, "bad_key")
            accounts[key]?.let { return@on c.json(200, "account" to it.id) }
            val ticket = B64.any(c.body.str("ticket"))
            if (!enroll.verify(ticket, enroll.registration(3))) fail(403, "bad_ticket")
            if (!enroll.spend(ticket)) fail(409, "ticket_used")
            val account = Account("acct_" + randomId(16))
            accounts[key] = account
            c.json(200, "account" to account.id)
        }
        on("GET", "/v1/me") { c ->
            val a = account(c)
            c.json(200, "account" to a.id, "welcomeLeft" to a.welcomeLeft.toLong(), "monthlyLeft" to 0L, "promoLeft" to 0L, "dailyLeft" to a.dailyLeft.toLong())
        }
        on("POST", "/v1/jobs") { c ->
            val a = account(c)
            val body = c.body
            a.idems[body.str("idem")]?.let { return@on c.json(200, view(a.jobs.getValue(it))) }
            val style = body.str("styleId")
            if (style !in STYLES) fail(400, "unknown_style")
            val photo = body.optStr("photo")?.let { B64.any(it) }
            if (photo != null && !body.bool("consent")) fail(400, "consent_required")
            if (a.welcomeLeft + a.dailyLeft <= 0) fail(429, "no_credit")
            if (a.welcomeLeft > 0) a.welcomeLeft-- else a.dailyLeft--
            val seed = sha256(Json.write(body.map.filterKeys { it != "idem" }) + (photo?.let { hex(sha256(it)) } ?: ""))
            val job = Job(randomId(12), style, body.long("likeness"), body.optStr("refineOf"), seed, System.currentTimeMillis())
            a.jobs[job.id] = job
            a.idems[body.str("idem")] = job.id
            c.json(200, view(job))
        }
        on("GET", "/v1/jobs/{id}") { c -> c.json(200, view(account(c).jobs[c.params[0]] ?: fail(404, "not_found"))) }
        on("GET", "/v1/jobs/{id}/candidates/{i}") { c ->
            val job = account(c).jobs[c.params[0]] ?: fail(404, "not_found")
            val index = c.params[1].toIntOrNull()?.takeIf { it in 0 until CANDIDATES } ?: fail(404, "not_found")
            c.reply(200, render(job, index), "image/png")
        }
    }

    companion object {
        const val CANDIDATES = 4
        val KEY = Regex("^av_[A-Za-z0-9_-]{22}$")
        val STYLES = linkedMapOf("portrait" to "Portrait", "cartoon" to "Cartoon", "watercolour" to "Watercolour")
    }
}

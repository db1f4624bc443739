/*
 * Wraps the avatar service's HTTP API over `transport`: an unsigned config read, a signed
 * enrollment, and signed account, job and candidate calls. `enroll` and `signed` each build a
 * newline-joined canonical string that starts with "spirit-avatar-v1", sign it with `key.account`,
 * and identify the user by the id from `avatarKey`. `enroll` puts the signature in the JSON body,
 * while `signed` puts it in headers. Every response passes through `ok()` first, so parsing only
 * sees 2xx bodies. The caller supplies `now`, and that value is signed and sent as-is.
 */
package app.spirit.identity

import app.relay.crypto.CryptoFailure
import app.relay.crypto.native_.CryptoAccount
import app.relay.network.ReadCapability
import app.spirit.messenger.data.PhoneAvatarStudio.Key
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import kotlin.text.Regex

/**
 * Wire client for the avatar service. Requests are signed with the
 * account key: the user proves possession of that key per request.
 * Enrollment ties the user's support `ticket` to that same key.
 */
internal class AvatarClient(private val transport: ReadCapability) {

    /**
     * Missing or non-boolean flags read as false. `likenessDefault` falls back to 60 and
     * `candidates` to 4 when absent or not a Long.
     */
    suspend fun config(): AvatarConfig {
        val response = transport.request("GET", "/v1/config", emptyMap(), null, null)
        response.ok()
        val json = asObject(Json.parse(response.text))
        return AvatarConfig(
            enabled = json["enabled"] == true,
            photoEnabled = json["photoEnabled"] == true,
            noPhotoEnabled = json["noPhotoEnabled"] == true,
            assistEnabled = json["assistEnabled"] == true,
            styles = (json["styles"] as? List<*>).orEmpty().map {
                val style = asObject(it)
                AvatarStyle(
                    id = string("id", style),
                    name = string("name", style),
                    description = optString("description", style).orEmpty(),
                )
            },
            likenessDefault = (json["likenessDefault"] as? Long)?.toInt()
                ?: 60,
            bands = (json["bands"] as? List<*>)?.map {
                val band = asObject(it)
                AvatarLikeness.Band(long("max", band).toInt(), string("label", band))
            }?.takeIf { it.isNotEmpty() } ?: AvatarLikeness.DEFAULT_BANDS,
            candidates = (json["candidates"] as? Long)?.toInt()
                ?: 4,
        )
    }

    /**
     * Tie a support `ticket` to this account's key and return the account.
     */
    @Throws(CryptoFailure::class, NoSuchAlgorithmException::class)
    suspend fun enroll(
        key: Key,
        ticket: ByteArray,
        supportCodeHash: String,
        now: Long,
    ): String {
        // Only the ticket's SHA-256 goes into the signed text, while the raw ticket travels
        // base64url-encoded in the body.
        val ticketHash = base64UrlEncode(MessageDigest.getInstance("SHA-256").digest(ticket))
        val avatarKey = avatarKey(key)
        val time = now.toString()
        // Fields are joined in fixed order with no trailing newline, so reordering or adding a
        // newline changes the signed bytes.
        val canonical = buildString {
            append("spirit-avatar-v1\n")
            append("enroll\n")
            append(avatarKey).append('\n')
            append(ticketHash).append('\n')
            append(supportCodeHash).append('\n')
            append(time)
        }
        val signature = key.account.sign(canonical.toByteArray())
        val body = Json.stringify(mapOf(
            "avatarKey" to avatarKey,
            "ticket" to base64UrlEncode(ticket),
            "supportCodeHash" to supportCodeHash,
            "time" to time,
            "signature" to signature,
        )).toByteArray()
        val response = transport.request("POST", "/v1/enroll", emptyMap(), body, "application/json")
        response.ok()
        return string("account", asObject(Json.parse(response.text)))
    }

    suspend fun me(key: Key, now: Long): AvatarMe {
        // `signed` has already rejected non-2xx statuses, so this parses only successful bodies.
        val response = signed("GET", "/v1/me", null, key, now)
        val json = asObject(Json.parse(response.text))
        // `activeJob` is accepted either as a bare id string or as an object with `id`, and any
        // other shape gives null.
        return AvatarMe(
            account = string("account", json),
            welcomeLeft = json.int("welcomeLeft"),
            monthlyLeft = json.int("monthlyLeft"),
            monthlyResetsAt = (json["monthlyResetsAt"] as? Long),
            promoLeft = json.int("promoLeft"),
            dailyLeft = json.int("dailyLeft"),
            cooldownUntil = (json["cooldownUntil"] as? Long),
            activeJob = when (val active = json["activeJob"]) {
                is String -> active
                is Map<*, *> -> active["id"] as? String
                else -> null
            },
        )
    }

    suspend fun createJob(
        idem: String,
        request: AvatarRequest,
        key: Key,
        now: Long,
    ): AvatarJob {
        // `filterValues` drops null entries so unset optional fields are omitted. `photo` uses
        // standard Base64, not the URL-safe form used elsewhere.
        val response = signed(
            method = "POST",
            path = "/v1/jobs",
            body = Json.stringify(mapOf(
                "idem" to idem,
                "styleId" to request.styleId,
                "likeness" to request.likeness,
                "description" to request.description,
                "photo" to request.photo?.let { Base64.getEncoder().encodeToString(it) },
                "consent" to request.consent,
                "refineOf" to request.refineOf,
                "refineHint" to request.refineHint,
                "candidateIndex" to request.candidateIndex?.toLong(),
            ).filterValues { it != null }).toByteArray(),
            key = key,
            now = now,
        )
        return AvatarJob.from(Json.parse(response.text))
    }

    suspend fun job(id: String, key: Key, now: Long): AvatarJob {
        // Throws `IllegalArgumentException` before any request unless the id is 8–64 chars of
        // `[A-Za-z0-9_-]`. This keeps the path segment within that set.
        require(JOB.matches(id))
        return AvatarJob.from(Json.parse(signed("GET", "/v1/jobs/$id", null, key, now).text))
    }

    /** Fetches the image bytes of one candidate of a job. */
    suspend fun candidate(id: String, index: Int, key: Key, now: Long): ByteArray {
        // Valid indexes are 0 through 15.
        require(JOB.matches(id) && index in 0 until CANDIDATE_CAP)
        // Returns the raw response body rather than parsing JSON.
        return signed("GET", "/v1/jobs/$id/candidates/$index", null, key, now).body
    }

    /**
     * Sends a request whose headers carry the avatar id, the time and a
     * signature over method, path, avatar id, time and the body's digest.
     */
    private suspend fun signed(
        method: String,
        path: String,
        body: ByteArray?,
        key: Key,
        now: Long,
    ): MarketResponse {
        val avatarKey = avatarKey(key)
        val time = now.toString()
        // A null body is digested as an empty array, so GET signatures still carry a digest field.
        val bodyDigest = base64UrlEncode(
            MessageDigest.getInstance("SHA-256").digest(body ?: ByteArray(0)),
        )
        // Including method and path binds each signature to one endpoint and verb.
        val canonical = buildString {
            append("spirit-avatar-v1\n")
            append(method).append('\n')
            append(path).append('\n')
            append(avatarKey).append('\n')
            append(time).append('\n')
            append(bodyDigest)
        }
        val signature = key.account.sign(canonical.toByteArray())
        val headers = mapOf(
            "x-spirit-avatar" to avatarKey,
            "x-spirit-time" to time,
            "x-spirit-signature" to signature,
        )
        // A content type is sent only when there is a body.
        val response = transport.request(
            method, path, headers, body,
            if (body != null) "application/json" else null,
        )
        response.ok()
        return response
    }

    /** The avatar id derived from the account key; the key itself never leaves the device. */
    private fun avatarKey(key: Key): String {
        // SHA-256 output is 32 bytes, which is 43 base64url chars without padding. `take(22)`
        // keeps the first 22, so ids are "av_" plus 22 chars (25 total) and are the same for the
        // same key.
        val credential = base64UrlEncode(
            MessageDigest.getInstance("SHA-256")
                .digest("spirit-avatar-account-v1${(key.account.account as CryptoAccount).publicIdentity().ed25519}".toByteArray()),
        ).take(22)
        return "av_$credential"
    }

    /** Throws [AvatarException] with the server's `error`, or `http_<status>` when there is none. */
    private fun MarketResponse.ok() {
        if (status !in 200..299) {
            // Parse failures are swallowed so a non-JSON error page still yields e.g. "http_502".
            val message = try {
                asObject(Json.parse(text))["error"] as? String
            } catch (e: Throwable) {
                null
            }
            throw AvatarException(message ?: "http_$status")
        }
    }

    private companion object {
        /**
         * Anchored, so the whole id must match, not just a substring.
         */
        val JOB = Regex("^[A-Za-z0-9_-]{8,64}$")
        const val CANDIDATE_CAP = 16
    }
}

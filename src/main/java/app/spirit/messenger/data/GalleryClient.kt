/*
 * Wire client for the gallery service over `transport` (a kind 8 ReadCapability base URL).
 * `find` enrolls the gallery key's Ed25519 identity against a purpose-5 ticket and returns the
 * service account. Owner calls carry the identity in `x-spirit-gallery`, the time from the
 * gallery's nextTime in `x-spirit-time` and a signature by the gallery key over
 * `spirit-gallery-v1\nMETHOD\nPATH\nKEY\nTIME\nb64url(sha256(body))`. Media reads are unsigned;
 * private items are read with their bearer token. The published profile is signed with the
 * messenger identity over the profile id (profileSignature). Non-2xx answers throw
 * GalleryException with the service's error code, or `http_<status>` when there is none.
 */
package app.spirit.messenger.data

import app.relay.crypto.native_.CryptoAccount
import app.relay.network.ReadCapability
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GalleryException
import app.spirit.identity.GallerySealed
import app.spirit.identity.Json
import app.spirit.identity.MarketResponse
import app.spirit.identity.asObject
import app.spirit.identity.string
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64

class GalleryClient(private val transport: ReadCapability) {

    /** Enrolls [key]'s identity with a blinded enrollment [ticket]; returns the service account. */
    suspend fun find(key: PhoneGallery.Key, ticket: ByteArray): String {
        val body = Json.stringify(mapOf("identityKey" to identity(key), "ticket" to b64(ticket)))
        val response = transport.request("POST", "/v1/enroll", emptyMap(), body.toByteArray(), "application/json")
        return string("account", asObject(Json.parse(response.ok().text)))
    }

    suspend fun createPublic(contentType: String, media: GalleryMedia, durationMs: Long?, key: PhoneGallery.Key, gallery: PhoneGallery): String =
        create(contentType, false, durationMs, null, key, gallery)

    suspend fun createSealed(
        contentType: String, media: Pair<GallerySealed, ByteArray>, durationMs: Long?, token: String,
        key: PhoneGallery.Key, gallery: PhoneGallery,
    ): String = create(contentType, true, durationMs, token, key, gallery)

    suspend fun putMedia(id: String, media: GalleryMedia, key: PhoneGallery.Key, gallery: PhoneGallery) {
        signed("PUT", "/v1/items/$id/media", media.bytes, "application/octet-stream", key, gallery.nextTime())
    }

    suspend fun putThumb(id: String, thumb: ByteArray, key: PhoneGallery.Key, gallery: PhoneGallery) {
        signed("PUT", "/v1/items/$id/thumb", thumb, "image/jpeg", key, gallery.nextTime())
    }

    suspend fun putSealedMedia(id: String, media: Pair<GallerySealed, ByteArray>, key: PhoneGallery.Key, gallery: PhoneGallery) {
        signed("PUT", "/v1/items/$id/media", media.second, "application/octet-stream", key, gallery.nextTime())
    }

    suspend fun putSealedThumb(id: String, thumb: Pair<GallerySealed, ByteArray>, key: PhoneGallery.Key, gallery: PhoneGallery) {
        signed("PUT", "/v1/items/$id/thumb", thumb.second, "application/octet-stream", key, gallery.nextTime())
    }

    suspend fun delete(id: String, key: PhoneGallery.Key, now: Long) {
        signed("DELETE", "/v1/items/$id", null, null, key, now)
    }

    /** Replaces a private item's bearer token; the old one stops working. */
    suspend fun renewToken(item: GalleryEntry, token: String, key: PhoneGallery.Key, gallery: PhoneGallery) {
        val body = Json.stringify(mapOf("token" to token)).toByteArray()
        signed("PUT", "/v1/items/${item.id}/token", body, "application/json", key, gallery.nextTime())
    }

    /** Media (or, with [thumb], the thumbnail) of a public item. */
    suspend fun publicMedia(id: String, thumb: Boolean): ByteArray =
        transport.request("GET", "/v1/items/$id/${if (thumb) "thumb" else "media"}", emptyMap(), null, null).ok().body

    /** Ciphertext of a private item's media or thumbnail, read with its bearer [token]. */
    suspend fun privateMedia(id: String, token: String, thumb: Boolean): ByteArray =
        transport.request("GET", "/v1/items/$id/${if (thumb) "thumb" else "media"}",
            mapOf("authorization" to "Bearer $token"), null, null).ok().body

    /** Ciphertext of a protected item's media, fetched once so the protected viewer can open it. */
    suspend fun prepareProtected(item: GalleryEntry): ByteArray = privateMedia(item.id, item.token!!, false)

    /**
     * Publishes [manifest] as the profile of the messenger identity; the uploaded manifest asset's
     * id and key travel with it.
     */
    suspend fun publish(assetId: String, manifest: String, assetKey: ByteArray, key: PhoneGallery.Key, gallery: PhoneGallery) {
        val profile = string("profile", asObject(Json.parse(manifest)))
        val (identity, signature) = profileSignature(gallery.link.text as Messenger, profile)
        val body = Json.stringify(mapOf(
            "identityKey" to identity,
            "profile" to profile,
            "manifest" to manifest,
            "signature" to signature,
            "assetId" to assetId,
            "assetKey" to b64(assetKey),
        )).toByteArray()
        signed("PUT", "/v1/profile", body, "application/json", key, gallery.nextTime())
    }

    /** The profile published for the messenger identity [identityKey]: profile id, manifest and signature. */
    suspend fun profile(identityKey: String): Map<String, Any?> = asObject(Json.parse(transport.request("GET",
        "/v1/profile?key=" + URLEncoder.encode(identityKey.trimEnd('='), "UTF-8"), emptyMap(), null, null).ok().text))

    suspend fun unpublish(key: PhoneGallery.Key, gallery: PhoneGallery) {
        signed("DELETE", "/v1/profile", null, null, key, gallery.nextTime())
    }

    private suspend fun create(
        contentType: String, sealed: Boolean, durationMs: Long?, token: String?, key: PhoneGallery.Key, gallery: PhoneGallery,
    ): String {
        val body = Json.stringify(mapOf(
            "contentType" to contentType, "sealed" to sealed, "durationMs" to durationMs, "token" to token,
        ).filterValues { it != null }).toByteArray()
        val response = signed("POST", "/v1/items", body, "application/json", key, gallery.nextTime())
        return string("id", asObject(Json.parse(response.text)))
    }

    internal suspend fun signed(
        method: String, path: String, body: ByteArray?, contentType: String?, key: PhoneGallery.Key, now: Long,
    ): MarketResponse {
        val identity = identity(key)
        val time = now.toString()
        val digest = b64(MessageDigest.getInstance("SHA-256").digest(body ?: ByteArray(0)))
        val canonical = "spirit-gallery-v1\n$method\n$path\n$identity\n$time\n$digest"
        val headers = mapOf(
            "x-spirit-gallery" to identity,
            "x-spirit-time" to time,
            "x-spirit-signature" to key.account.sign(canonical.toByteArray()),
        )
        return transport.request(method, path, headers, body, contentType).ok()
    }

    private fun identity(key: PhoneGallery.Key): String =
        (key.account.account as CryptoAccount).publicIdentity().ed25519.trimEnd('=')

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun MarketResponse.ok(): MarketResponse {
        if (status !in 200..299) {
            val code = runCatching { asObject(Json.parse(text))["error"] as? String }.getOrNull()
            throw GalleryException(code ?: "http_$status")
        }
        return this
    }
}

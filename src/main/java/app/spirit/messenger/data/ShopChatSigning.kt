/*
 * Builds the shop's chat bundle as a plain map and serializes it once to a JSON string. It signs a
 * prefixed copy of that string with the shop signer and uploads the string and signature through a
 * signed PUT, so the server sees exactly the bytes that were signed.
 */
package app.spirit.messenger.data

import app.spirit.identity.Json
import app.spirit.identity.MarketClient
import app.spirit.identity.ShopChatBundle
import app.spirit.identity.ShopSigner

import java.time.Instant

/** Format tag written into every shop chat bundle. */
private const val SHOP_CHAT_BUNDLE_FORMAT = "spirit-order-chat-v1"

/**
 * Signs a [ShopChatBundle] with the shop's signer and uploads it with a signed `PUT`.
 *
 * The signature is over `spirit-market-chat-v1\u0000` followed by the bundle's JSON.
 */
suspend fun signShopChat(
    bundle: ShopChatBundle,
    client: MarketClient,
    accessToken: String,
    signer: ShopSigner,
) {
    // Only plain values and nested maps go in, so a single serializer call yields the whole
    // bundle; the expiry is written as an ISO-8601 instant.
    val plain = mapOf(
        "format" to SHOP_CHAT_BUNDLE_FORMAT,
        "shopId" to bundle.shopId,
        "version" to bundle.version,
        "expires" to Instant.ofEpochMilli(bundle.expiresMs).toString(),
        "identityKey" to bundle.identityKey,
        "signingKey" to bundle.signingKey,
        "fallbackKey" to mapOf(
            "keyId" to bundle.fallbackKeyId,
            "publicKey" to bundle.fallbackKey,
            "signature" to bundle.fallbackSignature,
        ),
        "orderInbox" to bundle.orderInbox.wire(),
        "enquiryInbox" to bundle.enquiryInbox.wire(),
    )
    val canonical = Json.stringify(plain)
    // The signed bytes are the NUL-terminated prefix followed by the JSON, not the JSON alone.
    val message = "spirit-market-chat-v1\u0000".encodeToByteArray() + canonical.encodeToByteArray()
    val signature = signer.sign(message)

    client.signed(
        method = "PUT",
        path = "/v1/shops/me/chat",
        body = Json.stringify(mapOf("bundle" to canonical, "signature" to signature)).toByteArray(Charsets.UTF_8),
        contentType = "application/json",
        shop = accessToken,
        signer = signer,
        emptyMap(),
    )
}

/*
 * The JSON text a backup blob seals: encode writes a BackupPayload as a version-1 object, byte
 * arrays as unpadded standard base64 and absent sections left out; BackupPayload.decode reads it
 * back. The intro mailbox id and capabilities must look like relay tokens and every byte field like
 * base64, or the blob is refused with IdentityProtocolException (malformed JSON throws
 * IllegalArgumentException from Json.parse).
 */
@file:JvmName("BackupPayloadWire")

package app.spirit.identity

import java.util.Base64

fun BackupPayload.encode(): ByteArray = Json.stringify(mapOf(
    "v" to 1L,
    "username" to username, "discoverable" to discoverable,
    "introMailboxId" to introMailboxId, "introRead" to introRead, "introAdmin" to introAdmin,
    "ownFallbackKey" to ownFallbackKey, "ownFallbackSignature" to ownFallbackSignature,
    "account" to b64(account),
    "contacts" to contacts.map {
        mapOf(
            "contactId" to it.contactId, "username" to it.username, "ed25519" to it.ed25519,
            "curve25519" to it.curve25519, "fingerprint" to it.fingerprint, "verification" to it.verification,
            "inboundMailboxId" to it.inboundMailboxId, "inboundRead" to it.inboundRead, "inboundAdmin" to it.inboundAdmin,
            "outboundMailboxId" to it.outboundMailboxId, "outboundWrite" to it.outboundWrite,
            "fallbackKey" to it.fallbackKey, "fallbackSignature" to it.fallbackSignature,
            "privacyMode" to it.privacyMode, "privacyPeriod" to it.privacyPeriod,
            "locked" to it.locked, "spiritMode" to it.spiritMode,
        )
    },
    "wipeAfterTenWrongPins" to wipeAfterTenWrongPins,
    "wallet" to mapOf(
        "vouchers" to wallet.vouchers.map {
            mapOf("token" to it.token, "keyId" to it.keyId, "cls" to it.cls, "period" to it.period,
                "value" to it.value, "addedAt" to it.addedAt)
        },
        "ops" to wallet.ops.map {
            mapOf("id" to it.id, "kind" to it.kind, "state" to it.state, "amount" to it.amount, "secret" to it.secret,
                "extra" to it.extra, "createdAt" to it.createdAt, "updatedAt" to it.updatedAt)
        },
    ),
    "marketShop" to marketShop?.let { mapOf("id" to it.id, "key" to b64(it.key), "handle" to it.handle) },
    "marketOrders" to marketOrders?.let { book ->
        mapOf(
            "orders" to book.orders.map {
                mapOf(
                    "id" to it.id, "role" to it.role, "shopId" to it.shopId, "listingId" to it.listingId,
                    "title" to it.title, "price" to it.price, "alias" to it.alias,
                    "account" to it.account?.let(::b64), "session" to it.session?.let(::b64),
                    "inbox" to it.inbox, "peer" to it.peer, "refund" to it.refund, "lastTime" to it.lastTime,
                    "view" to it.view, "createdAt" to it.createdAt, "expiresAt" to it.expiresAt,
                    "dispute" to it.dispute, "review" to it.review,
                )
            },
            "shopChatAccount" to book.shopChatAccount?.let(::b64), "shopChat" to book.shopChat,
        )
    },
    "profilePhoto" to profilePhoto?.let {
        mapOf("version" to it.version, "jpeg" to b64(it.jpeg), "fromAvatarStudio" to it.fromAvatarStudio)
    },
    "avatarStudio" to avatarStudio?.let(::keyed),
    "gallery" to gallery?.let(::keyed),
)).toByteArray(Charsets.UTF_8)

/** Reads back what [encode] writes. */
fun BackupPayload.Companion.decode(bytes: ByteArray): BackupPayload {
    val m = Json.parse(String(bytes, Charsets.UTF_8)).asObject()
    if (m["v"] != 1L) throw IdentityProtocolException("unsupported version")
    fun Map<String, Any?>.token(key: String) =
        string(key).also { if (!BackupPayload.TOKEN.matches(it)) throw IdentityProtocolException("bad $key") }
    fun Map<String, Any?>.optLong(key: String) = this[key]?.let { it as? Long ?: throw IdentityProtocolException("bad $key") }
    fun Map<String, Any?>.list(key: String) = (this[key] as? List<*>).orEmpty().map { it.asObject() }
    fun keyed(o: Map<String, Any?>, kind: Int) = BackupGallery(o.bytes("key"), o.string("account"), o.string("index"), kind)
    val wallet = m["wallet"]?.asObject()
    return BackupPayload(
        m.string("username"), m.bool("discoverable"),
        m.token("introMailboxId"), m.token("introRead"), m.token("introAdmin"),
        m.optString("ownFallbackKey"), m.optString("ownFallbackSignature"),
        m.bytes("account"),
        m.list("contacts").mapTo(ArrayList()) {
            BackupContact(
                it.string("contactId"), it.string("username"), it.string("ed25519"), it.string("curve25519"),
                it.string("fingerprint"), it.string("verification"),
                it.string("inboundMailboxId"), it.string("inboundRead"), it.string("inboundAdmin"),
                it.optString("outboundMailboxId"), it.optString("outboundWrite"),
                it.optString("fallbackKey"), it.optString("fallbackSignature"),
                it.bool("privacyMode"), it.optString("privacyPeriod"), it.bool("locked"), it.bool("spiritMode"),
            )
        },
        m.bool("wipeAfterTenWrongPins"),
        BackupWallet(
            wallet.orEmpty().list("vouchers").map {
                WalletBook.Held(it.string("token"), it.string("keyId"), it.string("cls"), it.string("period"),
                    it.int("value"), it.long("addedAt"))
            },
            wallet.orEmpty().list("ops").map {
                WalletBook.Op(it.string("id"), it.string("kind"), it.string("state"), it.long("amount"),
                    it.string("secret"), it.optString("extra"), it.long("createdAt"), it.long("updatedAt"))
            },
        ),
        m["marketShop"]?.asObject()?.let { BackupShop(it.string("id"), it.bytes("key"), it.string("handle")) },
        m["marketOrders"]?.asObject()?.let { book ->
            BackupMarketOrders(
                book.list("orders").map {
                    BackupOrder(
                        it.string("id"), it.string("role"), it.string("shopId"), it.string("listingId"),
                        it.string("title"), it.long("price"), it.string("alias"),
                        it.optBytes("account"), it.optBytes("session"),
                        it.optString("inbox"), it.optString("peer"), it.optString("refund"), it.long("lastTime"),
                        it.optString("view"), it.long("createdAt"), it.optLong("expiresAt"),
                        it.optString("dispute"), it.optString("review"),
                    )
                },
                book.optBytes("shopChatAccount"), book.optString("shopChat"), 0,
            )
        },
        m["profilePhoto"]?.asObject()?.let {
            BackupProfilePhoto(it.long("version"), it.bytes("jpeg"), it.bool("fromAvatarStudio"))
        },
        m["avatarStudio"]?.let { keyed(it.asObject(), 1) },
        m["gallery"]?.let { keyed(it.asObject(), 0) },
    )
}

private fun keyed(section: BackupGallery) =
    mapOf("key" to b64(section.key), "account" to section.account, "index" to section.index)

private fun b64(bytes: ByteArray): String = Base64.getEncoder().withoutPadding().encodeToString(bytes)

private fun Map<String, Any?>.optBytes(key: String): ByteArray? = optString(key)?.let {
    if (!BackupPayload.B64.matches(it)) throw IdentityProtocolException("bad $key")
    Base64.getDecoder().decode(it)
}

private fun Map<String, Any?>.bytes(key: String): ByteArray = optBytes(key) ?: throw IdentityProtocolException("missing $key")

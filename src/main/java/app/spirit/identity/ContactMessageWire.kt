/*
 * Reads back the JSON text that ContactMessage.encode writes. A type tag the app does not know
 * gives ContactMessage.Unknown; text that is not a version-1 JSON object, or a known type with a
 * missing or mistyped field, throws IdentityProtocolException (malformed JSON throws
 * IllegalArgumentException from Json.parse). Fields encode leaves out when null come back null.
 */
@file:JvmName("ContactMessageWire")

package app.spirit.identity

import java.util.Base64

internal fun decodeContactMessage(json: String): ContactMessage {
    val m = Json.parse(json).asObject()
    if (m["v"] != 1L) throw IdentityProtocolException("unsupported version")
    fun optLong(key: String): Long? = m[key]?.let { it as? Long ?: throw IdentityProtocolException("bad $key") }
    fun <T> list(key: String): List<T> =
        @Suppress("UNCHECKED_CAST") (m[key] as? List<T> ?: throw IdentityProtocolException("missing $key"))
    fun mailbox() = m["replyMailbox"].asObject().let { IntroMailbox(it.string("id"), it.string("writeToken")) }
    fun attachment() = AttachmentDescriptor.parse(m["attachment"].asObject())
    val aware = m["pv"] == 1L
    return when (m.string("type")) {
        "CONTACT_REQUEST" -> ContactMessage.Request(m.string("from"), mailbox(), m.optString("directoryInvite"))
        "CONTACT_ACCEPT" -> ContactMessage.Accept(m.string("from"), mailbox())
        "CONTACT_DECLINE" -> ContactMessage.Decline(m.optString("from"))
        "TEXT" -> ContactMessage.Text(m.string("text"), m.optString("id"), m.optString("replyTo"), optLong("seq"), m.optString("pp"), aware)
        "ATTACHMENT" -> ContactMessage.Attachment(m.optString("id"), attachment(), m.optString("replyTo"), optLong("seq"), m.optString("pp"), aware)
        "PROTECTED_MEDIA" -> ContactMessage.ProtectedMedia(
            m.optString("id"), attachment(), ProtectedMediaPolicy.fromWire(m["policy"].asObject()),
            m.optString("replyTo"), optLong("seq"), m.optString("pp"), aware,
        )
        "PROTECTED_MEDIA_EVENT" ->
            if (m.string("event") == "status") ContactMessage.ProtectedMediaStatus(m.string("id"), m.string("target"))
            else ContactMessage.ProtectedMediaEvent(m.string("id"), m.string("target"), m.int("allowed"), ProtectedBreachReason.ofWire(m.optString("why")))
        "DELETE" -> ContactMessage.Delete(m.optString("target"))
        "DELETE_BOTH" -> ContactMessage.DeleteBoth(m.string("id"), m.string("target"))
        "PRIVACY_REQUEST" -> ContactMessage.PrivacyRequest(m.string("id"), m.string("target") == "on")
        "PRIVACY_RESPONSE" -> ContactMessage.PrivacyResponse(m.string("id"), m.optString("period"), m.bool("accept"))
        "PRIVACY_CANCEL" -> ContactMessage.PrivacyCancel(m.string("id"))
        "PRIVACY_HISTORY_REQUEST" -> ContactMessage.PrivacyHistoryRequest(m.long("before"), m.string("id"))
        "PRIVACY_HISTORY_GRANT" -> ContactMessage.PrivacyHistoryGrant(m.string("id"), ArrayList(list<Any?>("ids").map { it as? String ?: throw IdentityProtocolException("bad ids") }))
        "PRIVACY_HISTORY_DECLINE" -> ContactMessage.PrivacyHistoryDecline(m.string("id"))
        "RECEIPT" -> ContactMessage.Receipt(
            ReceiptKind.entries.firstOrNull { it.wire == m.string("kind") } ?: throw IdentityProtocolException("bad kind"),
            list<Any?>("ids").map { it as? String ?: throw IdentityProtocolException("bad ids") },
        )
        "KEYS" -> m["fallback"].asObject().let { ContactMessage.Keys(it.string("key"), it.string("signature")) }
        "PROFILE_PHOTO" -> ContactMessage.ProfilePhoto(m.long("version"), m.optString("jpeg")?.let {
            try { Base64.getDecoder().decode(it) } catch (e: IllegalArgumentException) { throw IdentityProtocolException("bad jpeg") }
        })
        "SESSION_RENEW" -> ContactMessage.Renew(m.optString("from"))
        "SPIRIT_MODE" -> ContactMessage.SpiritMode(
            SpiritModeEvent.ofWire(m.string("event")) ?: throw IdentityProtocolException("bad event"), m.string("id"), m.int("epoch"),
        )
        "CAPABILITIES" -> ContactMessage.Capabilities(m.int("protectedMedia"), m.bool("spirit"), m.bool("protectedView"))
        "GALLERY" -> ContactMessage.Gallery(GalleryShare.parse(m["gallery"].asObject()))
        "GALLERY_EVENT" -> ContactMessage.GalleryEvent(m.int("allowed"), m.string("id"), m.string("item"))
        "CALL_INVITE" -> ContactMessage.CallInvite(m.string("call"), m.string("id"), m.long("at"), m.int("ttl"), m.string("sdp"))
        "CALL_ANSWER" -> ContactMessage.CallAnswer(m.string("call"), m.string("id"), m.string("sdp"))
        "CALL_DECLINE" -> ContactMessage.CallDecline(m.string("call"), m.string("id"))
        "CALL_BUSY" -> ContactMessage.CallBusy(m.string("call"), m.string("id"))
        "CALL_CANCEL" -> ContactMessage.CallCancel(m.string("call"), m.string("id"), m.string("reason") == "timeout")
        "CALL_RENEGOTIATE" -> ContactMessage.CallRenegotiate(m.string("call"), m.string("id"), m.string("sdp"), m.bool("offer"))
        "CALL_END" -> ContactMessage.CallEnd(m.string("call"), m.string("id"), m.string("reason") == "failed")
        else -> ContactMessage.Unknown()
    }
}

/*
 * Turns raw scanned text into a QrContact, or null on any failure. It checks length and prefix
 * first, then splits on colons and validates each field by regex; digits normalises typed safety
 * numbers for comparison.
 */
package app.spirit.messenger.data

import kotlin.text.Regex

/**
 * Pure codec for Spirit's invite QR:
 *
 *   SPIRIT1:<username>:<fingerprint>[:<invite>]
 *
 * The fingerprint is a 30-digit safety number; the invite is optional.
 */
object QrPayload {
    // Every value read from a QR passes these before it becomes anything.
    val USERNAME = Regex("^[a-z][a-z0-9_]{2,19}$")
    val FINGERPRINT = Regex("^[0-9]{30}$")
    val INVITE = Regex("^[A-Za-z0-9_-]{16,64}$")

    fun parse(raw: String): QrContact? {
        // The 160-character cap rejects oversized input before any splitting happens.
        if (raw.length > 160 || !raw.startsWith("SPIRIT1:")) return null
        val parts = raw.removePrefix("SPIRIT1:").split(":")
        if (parts.size !in 2..3) return null
        // With two parts, getOrNull(2) yields null, so "SPIRIT1:alice:" followed by 30 digits
        // parses with no invite. An empty field, as in "SPIRIT1::…", fails its regex below.
        val (username, fingerprint, invite) = Triple(parts[0], parts[1], parts.getOrNull(2))
        // An invite is optional, but one present and malformed fails the whole code rather than
        // degrading silently.
        if (!USERNAME.matches(username) || !FINGERPRINT.matches(fingerprint)) return null
        if (invite != null && !INVITE.matches(invite)) return null
        return QrContact(username, fingerprint, invite)
    }

    /**
     * Keeps only the ASCII digits of a typed safety number, so grouped entries like
     * "123 45 678…" and the bare string compare equal.
     */
    fun digits(raw: String) = raw.filter { it in '0'..'9' }
}

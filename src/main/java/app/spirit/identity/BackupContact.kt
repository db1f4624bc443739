/*
 * One contact as a backup carries it: identity keys, verification, both mailboxes with their
 * capabilities, the fallback key, and whether Privacy Mode (with its period), the chat lock and
 * Spirit Mode were on when the backup was made.
 */
package app.spirit.identity

class BackupContact(
    val contactId: String,
    val username: String,
    val ed25519: String,
    val curve25519: String,
    val fingerprint: String,
    /** A VerificationState name. */
    val verification: String,
    val inboundMailboxId: String,
    val inboundRead: String,
    val inboundAdmin: String,
    val outboundMailboxId: String?,
    val outboundWrite: String?,
    val fallbackKey: String?,
    val fallbackSignature: String?,
    val privacyMode: Boolean,
    val privacyPeriod: String?,
    val locked: Boolean,
    val spiritMode: Boolean,
) {
    override fun toString() = "BackupContact(@$username, redacted)"
}

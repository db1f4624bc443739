/*
 * A keyed service account as a backup carries it; the gallery (kind 0) and the avatar studio
 * (kind 1) share the shape. key is a 32-byte pickle key followed by the ASCII account pickled
 * under it. For the gallery, account is the gallery account and index the JSON bundle of own
 * entries and settings; for the avatar studio, account is the support code and index the saved
 * avatar account. The market's configuration (kind 2) has the same shape: its URL as account,
 * its 32-byte root key as key and its audience as index.
 */
package app.spirit.identity

class BackupGallery(val key: ByteArray, val account: String, val index: String, val kind: Int) {
    constructor(marketUrl: String, rootKey: ByteArray, audience: String) : this(rootKey, marketUrl, audience, 2)

    override fun toString() = "BackupGallery($kind, redacted)"
}

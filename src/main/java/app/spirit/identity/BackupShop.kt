/*
 * The market shop as a backup carries it: its id and handle, and its key as a 32-byte pickle key
 * followed by the ASCII account pickled under it.
 */
package app.spirit.identity

class BackupShop(val id: String, val key: ByteArray, val handle: String) {
    override fun toString() = "BackupShop($id, redacted)"
}

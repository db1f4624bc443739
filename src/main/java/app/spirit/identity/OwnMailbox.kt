/*
 * Holds one owned mailbox's id and three capability strings. It can serialize all four, and it
 * derives a shareable ChatAddress from the id and the write capability alone.
 */
package app.spirit.identity

/** Own chat-inbox mailbox credentials: the mailbox id plus the read, admin and write capabilities. */
class OwnMailbox(
  val mailboxId: String,
  val read: String,
  val admin: String,
  val write: String,
) {
  /**
   * Keys are id, read, admin and write, and all four values go into the output, so the encoded
   * string carries every capability.
   */
  fun encode(): String =
    mapOf("id" to mailboxId, "read" to read, "admin" to admin, "write" to write).toJsonString()

  /** The chat address: the mailbox id with the write capability. */
  val address: ChatAddress
    get() = ChatAddress(mailboxId, write)

  // Secret-bearing (read/admin/write capabilities): equality covers every field, but toString never
  // prints the capabilities.
  override fun equals(other: Any?): Boolean = other is OwnMailbox && mailboxId == other.mailboxId &&
    read == other.read && admin == other.admin && write == other.write
  /**
   * Folds the four fields in equals order with multiplier 31, so mailboxes that are equal hash
   * alike.
   */
  override fun hashCode(): Int {
    var result = mailboxId.hashCode()
    result = result * 31 + read.hashCode()
    result = result * 31 + admin.hashCode()
    return result * 31 + write.hashCode()
  }
  override fun toString(): String = "OwnMailbox(redacted)"
}

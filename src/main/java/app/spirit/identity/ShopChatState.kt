/*
 * Holds the shop's private chat setup and serializes it, with each inbox embedded in its own
 * encoded form.
 */
package app.spirit.identity

/**
 * The shop's private chat state: the account, its two own inbox mailboxes, the bundle version and
 * whether the bundle has been published.
 */
data class ShopChatState(
  val account: String,
  val orderInbox: OwnMailbox,
  val enquiryInbox: OwnMailbox,
  val version: Long,
  val published: Boolean,
) {
  /**
   * Inbox entries are the strings from OwnMailbox.encode rather than maps, and they include every
   * capability.
   */
  fun encode(): String = mapOf(
    "account" to account,
    "orderInbox" to orderInbox.encode(),
    "enquiryInbox" to enquiryInbox.encode(),
    "version" to version,
    "published" to published,
  ).toJsonString()

  /**
   * Leaves out the account and both inboxes.
   */
  override fun toString(): String = "ShopChatState(v$version, published=$published)"
}

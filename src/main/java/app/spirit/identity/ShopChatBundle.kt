/*
 * Carries a shop's public chat bundle as plain data, with generated equality and copy but a
 * shortened toString.
 */
package app.spirit.identity

/**
 * A shop's published chat key bundle: its identity and signing keys, the fallback prekey with its
 * signature, and the order and enquiry inbox addresses.
 */
data class ShopChatBundle(
  val shopId: String,
  val version: Long,
  val expiresMs: Long,
  val identityKey: String,
  val signingKey: String,
  val fallbackKeyId: String,
  val fallbackKey: String,
  val fallbackSignature: String,
  val orderInbox: ChatAddress,
  val enquiryInbox: ChatAddress,
) {
  /**
   * Prints only the shop id and version, leaving out the keys, the signature and both inbox
   * addresses.
   */
  override fun toString(): String = "ShopChatBundle($shopId, v$version)"
}

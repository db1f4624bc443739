/*
 * A peer record whose equality compares every field while toString hides them.
 */
package app.spirit.identity

/** A chat peer; toString redacts all fields. */
data class ChatPeer(val address: ChatAddress, val key: String?, val opened: Boolean) {
  override fun toString() = "ChatPeer(redacted)"
}

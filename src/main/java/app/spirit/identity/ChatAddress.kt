/*
 * Pairs a mailbox id with a write token; wire maps them by field name, and toString hides both.
 */
package app.spirit.identity

import kotlin.text.Regex

data class ChatAddress(val mailboxId: String, val writeToken: String) {
  fun wire(): Map<String, String> = mapOf("mailboxId" to mailboxId, "writeToken" to writeToken)

  override fun toString() = "ChatAddress(redacted)"

  private companion object {
    val TOKEN = Regex("^[A-Za-z0-9_-]{20,96}$")
  }
}

/*
 * Reports the end of a protected view, with its consumed and committed flags, to the source. A
 * null source makes the call do nothing.
 */
package app.spirit.messenger.protectedmedia

import app.spirit.messenger.data.ProtectedSource

internal suspend fun endProtectedView(
  protectedSource: ProtectedSource?,
  contactId: String,
  messageId: String,
  consumed: Boolean,
  committed: Boolean,
) {
  protectedSource?.protectedViewEnded(contactId, messageId, consumed, committed)
}

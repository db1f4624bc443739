/*
 * Registers a username: it normalises the name, ensures a local identity exists, opens a relay
 * mailbox and registers the name with the directory, pointing at that mailbox. It then saves an
 * account record and, if asked, makes the account discoverable. onStep reports progress before key
 * creation and before mailbox setup. Directory rejections map to specific results, and any other
 * exception becomes Failed.
 */
package app.spirit.messenger.data

import app.relay.crypto.PreKeyBundle
import app.relay.storage.AccountRecord
import app.spirit.identity.IdentityException
import app.spirit.identity.IntroMailbox
import app.spirit.identity.InvalidUsernameException
import app.spirit.identity.Usernames

internal suspend fun Messenger.register(
    username: String,
    onStep: (RegisterStep) -> Unit,
    ticket: String,
    discoverable: Boolean,
): RegisterResult {
    // An invalid name returns before any callback or network call.
    val canonical =
        try {
            Usernames.normalise(username)
        } catch (_: InvalidUsernameException) {
            return RegisterResult.InvalidUsername.INSTANCE
        }
    try {
        onStep(RegisterStep.CreatingKeys)
        // Only create a new identity when none can be loaded.
        if (runCatching { engine.publicIdentity() }.isFailure) engine.createIdentity()

        // The directory callback fills this during registration; if it is never called, the
        // record's prekey fields stay null.
        var prekeys: PreKeyBundle? = null
        onStep(RegisterStep.Securing)
        val mailbox = relay.createMailbox()

        try {
            directory.register(
                canonical,
                IntroMailbox(mailbox.inbound.id, mailbox.writeForContact),
                20,
                { prekeys = it },
                ticket,
            )
        } catch (e: IdentityException) {
            // The new mailbox is destroyed on rejection, and any error from destroying it is
            // ignored.
            runCatching { relay.destroy(mailbox.inbound) }
            return when {
                // The code-specific 409 check must come before the plain 409 check, or a used
                // ticket would be reported as UsernameTaken.
                e.status == 409 && e.code == "ticket_used" -> RegisterResult.VerificationRejected.INSTANCE
                e.status == 403 && e.code == "invalid_proof" -> RegisterResult.VerificationRejected.INSTANCE
                e.status == 409 -> RegisterResult.UsernameTaken.INSTANCE
                e.status == 400 && e.code == "invalid_username" -> RegisterResult.InvalidUsername.INSTANCE
                else -> RegisterResult.Failed(Messenger.networkMessage(e))
            }
        }

        val record =
            AccountRecord(
                canonical,
                false,
                mailbox.inbound.id.value,
                mailbox.inbound.read.token,
                mailbox.inbound.admin.token,
                prekeys?.oneTimeKey,
                prekeys?.signature,
            )
        // The record is saved as not discoverable first and is overwritten only if the directory
        // accepts the change.
        store.saveAccount(record)
        if (discoverable) {
            // The account stays registered even if it cannot be made discoverable.
            runCatching { directory.setDiscoverable(canonical, true) }
                .onSuccess { store.saveAccount(record.copy(discoverable = true)) }
        }
        changed()
        return RegisterResult.Created.INSTANCE
    } catch (e: Exception) {
        // Failures from key creation, mailbox creation or saving land here.
        return RegisterResult.Failed(Messenger.networkMessage(e))
    }
}

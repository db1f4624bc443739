/*
 * Members the app shell (MainActivity's pieces, AppSession's steps, the root routes) calls on the
 * domain classes and no file declares.
 */
package app.spirit.messenger.data

import app.relay.storage.VerificationState
import app.spirit.messenger.notify.BackgroundCheck
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.notify.SpiritWakeupService

/** One background check for a wakeup; a build without config has the check turned off. */
internal suspend fun SpiritWakeupService.runBackgroundCheck(): BackgroundCheck.Outcome {
    val config = OrderRules.fromBuild() ?: return BackgroundCheck.Outcome.Disabled
    return BackgroundDelivery.check(this, config).run()
}

/** The progress line the sign-up and restore screens show for [step]. */
fun registerProgressText(step: RegisterStep): String = when (step) {
    RegisterStep.CreatingKeys -> "Creating your keys\u2026"
    RegisterStep.Securing -> "Securing your account\u2026"
    RegisterStep.SavingBackup -> "Saving your backup\u2026"
    RegisterStep.FindingBackup -> "Finding your backup\u2026"
    RegisterStep.Restoring -> "Restoring your account\u2026"
}

/** Marks the contact verified by hand, as a matching QR code does. */
suspend fun Messenger.markContactVerified(contactId: String) = work {
    val contact = store.contact(contactId) ?: return@work
    if (contact.verification == VerificationState.VERIFIED) return@work
    store.saveContact(contact.copy(verification = VerificationState.VERIFIED))
    backupOutOfDate()
    changed()
}

/**
 * Turns backup off: the current backup is queued for deletion at the backup service, the backup
 * keys are dropped, and the queued copies are deleted now where the service can be reached.
 */
suspend fun Messenger.turnOffBackup() {
    work {
        store.backupKeys()?.let { queueBackupDelete(it) }
        store.saveBackupKeys(null)
        changed()
    }
    deletePendingBackups()
}

/**
 * Deletes the account: the wake routes and peek tokens go first, then the directory forgets the
 * username, its backup is deleted as turning backup off does (so none is uploaded on the way out),
 * its mailboxes are destroyed on the relay, and last every local key and record is destroyed as on
 * sign-out.
 */
suspend fun Messenger.deleteAccount() {
    val username = work { store.account() }?.username ?: throw UserFacingException("There is no account on this phone.", null)
    clearWakeRoutes()
    revokePeekTokens()
    directory.deleteAccount(username)
    turnOffBackup()
    store.account()?.let { destroyMailboxes(it) }
    signOut()
}

/** Runs [block] for [key] on this pool's behalf. */
internal suspend fun okhttp3.ConnectionPool.attempt(key: Any?, block: suspend (Any?) -> Unit) = block(key)

/*
 * A suspend loader over the messenger, picked by classId; its callers hand it on as a
 * `suspend () -> BackupStatus`. Kind 13 (and any other kind) answers the current backup status,
 * which the Spirit request view model reads before it offers to turn backup on.
 */
package app.spirit.messenger.data

import kotlin.coroutines.Continuation

class CreateInviteLambda(
    val messenger: Messenger,
    val completion: Continuation<Any?>?,
    val classId: Byte,
) : suspend () -> BackupStatus {
    override suspend fun invoke(): BackupStatus = messenger.backupStatus()
}

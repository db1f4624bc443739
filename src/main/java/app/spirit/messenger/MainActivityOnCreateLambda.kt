/*
 * Runs one of three suspend session actions chosen by action number. Action 0 runs
 * AppSessionChatPinAnswered with 1 on session.work, and action 1 runs it with 0. Any other value
 * handles a deleted account. MainActivityLambda9 launches this as a coroutine block.
 */
package app.spirit.messenger

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.AppSessionChatPinAnswered
import app.spirit.messenger.data.refreshState
import app.spirit.messenger.spiritmode.SpiritPinEpoch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class MainActivityOnCreateLambda(
    val session: AppSession,
    val action: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (action.toInt()) {
            0 -> withContext(session.work, AppSessionChatPinAnswered(session, 1))
            1 -> withContext(session.work, AppSessionChatPinAnswered(session, 0))
            else -> {
                // The account is gone: end the PIN epoch and clear all guards, the fingerprint keys and offers before refreshing.
                session.spiritPinEpochEnds(SpiritPinEpoch.EndReason.AccountDeleted)
                session.guard.reset()
                session.chatGuard.reset()
                session.resetRecoveryGuard()
                session.biometricKeys.destroy()
                session.backupOffer.delete()
                // The refresh switches to session.work only after every step above has finished in
                // the caller's context.
                withContext(session.work) { session.refreshState() }
            }
        }
    }
}

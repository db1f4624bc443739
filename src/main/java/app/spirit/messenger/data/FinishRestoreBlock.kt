/*
 * Rebuilds an account from a prepared backup with fresh PIN-protected keys and a new app graph,
 * then decrypts the backup payload into its messenger. The Ready preparation supplies the payload,
 * the cipher and the wipe setting. Once restoreBackup returns or throws, the payload and cipher
 * are released, and only success opens the session.
 */
package app.spirit.messenger.data

/**
 * Runs inside [AppSession.finishRestore]: creates the local keys, opens the app graph and restores
 * the backup into it. If the restore fails, everything local is destroyed, the session goes back to
 * [SessionState.NoAccount] and a generic failure is returned. Once the restore has run, the payload
 * is wiped and the cipher closed, whatever the outcome.
 */
internal class FinishRestoreBlock(
    private val ready: RestorePreparation.Ready,
    private val onStep: (RegisterStep) -> Unit,
    private val session: AppSession,
    private val pin: CharArray,
) {
    private val guard get() = session.guard
    private val impl get() = session._state

    suspend fun run(): RegisterResult {
        val payload = ready.payload
        val cipher = ready.cipher
        onStep(RegisterStep.Restoring)
        // drop any leftover backup offer and biometric key copy before creating new keys
        session.backupOffer.delete()
        session.biometricKeys.destroy()
        val unlocked = try {
            session.keyManager.create(pin).also { session.startSpiritEpoch(it) }
        } catch (e: Exception) {
            payload.wipe()
            cipher.close()
            return RegisterResult.Failed("This phone's secure storage couldn't be set up.")
        }
        val graph = try {
            AppGraph.open(session.appContext, session.config, session.keyManager, unlocked, guard, session.databaseName)
        } catch (e: Exception) {
            payload.wipe()
            cipher.close()
            throw e
        }
        try {
            // everything that reads the payload happens INSIDE the try
            graph.messenger.restoreBackup(payload, cipher)
        } catch (e: Exception) {
            graph.destroyEverythingLocal()
            impl.value = SessionState.NoAccount.INSTANCE
            // The exception is dropped, so callers only ever see this fixed message and never the
            // cause.
            return RegisterResult.Failed("The backup couldn't be restored. Please try again.")
        } finally {
            payload.wipe()
            cipher.close()
        }
        // Reached only after a successful restore, and the guard is configured before the state
        // turns Open.
        guard.reset()
        guard.setWipeEnabled(ready.wipeAfterTenWrongPins)
        impl.value = SessionState.Open(graph.messenger, false, false)
        return RegisterResult.Created.INSTANCE
    }
}

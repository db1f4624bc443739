/*
 * Sets up a brand-new account. It clears the leftover backup offer and biometric keys, creates
 * PIN-protected keys, and opens the app graph on them. It then registers the username through the
 * graph's messenger. Only a Created result configures the guard and opens the session; any other
 * result tears the local data down.
 */
package app.spirit.messenger.data

/**
 * Runs inside [AppSession.createAccount]: creates the local keys, opens the app graph and registers
 * the account. If registration fails, everything local is destroyed and the session goes back to
 * [SessionState.NoAccount]. On success the session is opened.
 */
internal class CreateAccountBlock(
    private val onStep: (RegisterStep) -> Unit,
    private val session: AppSession,
    private val username: String,
    private val discoverable: Boolean,
    private val ticket: String,
    private val pin: CharArray,
    private val wipeAfterTenWrongPins: Boolean,
    /** Backup password to save a backup with right after registering; null for none. */
    private val backupPassword: CharArray?,
) {
    private val guard get() = session.guard
    private val impl get() = session._state

    suspend fun run(): RegisterResult {
        // drop any leftover backup offer and biometric key copy before creating new keys
        onStep(RegisterStep.CreatingKeys)
        session.backupOffer.delete()
        session.biometricKeys.destroy()
        // Any exception from key creation or from starting the epoch becomes a Failed result
        // before a graph is opened, and the session state is left as it was.
        val unlocked = try {
            session.keyManager.create(pin).also { session.startSpiritEpoch(it) }
        } catch (e: Exception) {
            return RegisterResult.Failed("This phone's secure storage couldn't be set up.")
        }
        val graph = AppGraph.open(session.appContext, session.config, session.keyManager, unlocked, guard, session.databaseName)
        return when (val result = graph.messenger.register(username, onStep, ticket, discoverable)) {
            is RegisterResult.Created -> {
                // The guard is reset and its wipe setting applied before the state turns Open, so
                // the opened session starts from a reset guard.
                guard.reset()
                guard.setWipeEnabled(wipeAfterTenWrongPins)
                // The account is already registered: a backup that can't be saved is ignored.
                backupPassword?.let {
                    onStep(RegisterStep.SavingBackup)
                    try { graph.messenger.enableBackup(it) } catch (e: Throwable) {}
                }
                impl.value = SessionState.Open(graph.messenger, false, false)
                result
            }
            else -> {
                // Registration failed: remove everything created locally.
                graph.destroyEverythingLocal()
                impl.value = SessionState.NoAccount.INSTANCE
                // The messenger's own non-Created result is handed back unchanged.
                result
            }
        }
    }
}

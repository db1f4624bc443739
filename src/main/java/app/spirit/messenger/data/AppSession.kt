/*
 * The process-wide session of the one local account ("relay.db"): it publishes which top screen
 * the app shows (SessionState), owns the device-side secrets that live outside the database (the
 * PIN-sealed key file, the PIN guards, the biometric key copy, the backup-offer marker) and runs
 * every step that moves between those states: create an account, restore one from a backup,
 * migrate a v1 key file, unlock with the PIN or biometrics, lock, change the PIN, and wipe after
 * too many wrong PINs. The steps run one at a time on `work`.
 */
package app.spirit.messenger.data

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build
import androidx.compose.runtime.Latch
import androidx.datastore.core.DataStoreImplDataLambda
import app.relay.crypto.BackupCipher
import app.relay.crypto.PinLayer
import app.relay.crypto.native_.Relay_cryptoKt
import app.relay.network.ReadCapability
import app.relay.storage.BiometricKeys
import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager
import app.relay.storage.PinGuard
import app.relay.storage.SafeSecrets
import app.relay.storage.WrongPinException
import app.spirit.identity.BackupClient
import app.spirit.identity.BackupPayload
import app.spirit.identity.VerifyClient
import app.spirit.identity.decode
import app.spirit.messenger.unlockWithBiometrics
import app.spirit.messenger.unlockWithPin
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritPinEpoch
import app.spirit.ui.screens.onboarding.PinPurpose
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** The app's one session: its state flow and the steps that change it. */
class AppSession(context: Context, val config: AppConfig) {
    val appContext: Context = context.applicationContext
    val databaseName = "relay.db"
    val keyManager = LocalKeyManager(appContext, "")
    val guard = PinGuard(appContext, "")
    val chatGuard = PinGuard(appContext, "chatlock")
    val recoveryGuard = PinGuard(appContext, "recovery")
    internal val biometricKeys = BiometricKeys(appContext)

    /** Present while the offer to turn on a backup is still to be shown (set by a migration). */
    val backupOffer = File(appContext.noBackupFilesDir, "backup.offer")

    val clock: () -> Long = AppSessionCurrentTime
    val elapsedRealtime: () -> Long = AppSessionElapsedRealtime
    val bootCount: () -> Any? = AppSessionValueSupplier(this, 0)
    val verify: VerifyClient? get() = AppSessionValueSupplier(this, 1).invoke() as VerifyClient?
    val phoneSpki: ByteArray? get() = AppSessionValueSupplier(this, 2).invoke() as ByteArray?
    val inviteSpki: ByteArray? get() = AppSessionValueSupplier(this, 3).invoke() as ByteArray?

    /** One step at a time: key files, guards and the graph are never changed by two steps at once. */
    val work: CoroutineContext = Dispatchers.IO.limitedParallelism(1)

    val _state = MutableStateFlow<SessionState>(SessionState.Starting.INSTANCE)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /** Set once the chat PIN offer was answered in this process, so it is not asked again. */
    var chatPinAsked = false

    /** Keys unlocked by the PIN while the biometric enrollment prompt is up. */
    var pendingSetup: Latch? = null

    /** The messenger of the first open state. */
    suspend fun messenger(): Messenger = state.filterIsInstance<SessionState.Open>().first().messenger

    suspend fun refresh() = withContext(work) { refreshState() }

    /** The open state for [graph]: the backup offer first, then the chat PIN offer. */
    internal fun openState(graph: AppGraph): SessionState =
        SessionState.Open(
            graph.messenger,
            backupOffer.exists(),
            !chatPinAsked && !graph.chatLock.keys.exists(),
        )

    /** Opens the account's graph on unlocked [keys] and shows it. */
    suspend fun open(keys: Latch) {
        val graph = AppGraph.open(appContext, config, keyManager, keys, guard, databaseName, chatLockGuard = chatGuard)
        _state.value = openState(graph)
    }

    /** The two secrets the biometric key file keeps are the database and state keys. */
    suspend fun open(secrets: SafeSecrets) = open(Latch(12, secrets.first, secrets.second, null))

    /** Closes the graph and wipes its keys; the account stays on the phone. */
    fun lock() {
        cancelBiometricSetup()
        val graph = AppGraph.current(databaseName) ?: return
        graph.lock()
        spiritPinEpochEnds(SpiritPinEpoch.EndReason.Locked)
        _state.value = SessionState.Locked.INSTANCE
    }

    fun startSpiritEpoch(keys: Latch) {
        val master = keys.spareList as ByteArray? ?: return
        SpiritModeRuntime.pinEpoch.start(Relay_cryptoKt.spiritPinKey(master.copyOf()))
    }

    fun spiritPinEpochEnds(reason: SpiritPinEpoch.EndReason) = SpiritModeRuntime.pinEpoch.end(reason)

    /** Records a correct PIN for the biometric policy (its 72-hour and restart rules). */
    fun pinEntered() {
        if (biometricKeys.exists()) biometricKeys.pinEntered(elapsedRealtime(), bootCount() as Int?)
    }

    fun resetRecoveryGuard() = recoveryGuard.reset()

    fun wipeAfterTenWrongPins(): Boolean = guard.status(clock()).wipeEnabled

    /** Deletes the account from the phone after the guard earned its panic wipe. */
    fun wipeAfterWrongPins() {
        AppGraph.current(databaseName)?.destroyEverythingLocal()
        BackgroundDelivery.wipe(appContext)
        spiritPinEpochEnds(SpiritPinEpoch.EndReason.AccountDeleted)
        cancelBiometricSetup()
        appContext.deleteDatabase(databaseName)
        File(appContext.noBackupFilesDir, "attachments-$databaseName").deleteRecursively()
        keyManager.destroy()
        biometricKeys.destroy()
        ChatLockKeys(appContext, "").destroy()
        backupOffer.delete()
        guard.reset()
        chatGuard.reset()
        recoveryGuard.reset()
        _state.value = SessionState.NoAccount.INSTANCE
    }

    suspend fun unlock(pin: CharArray): UnlockResult = withContext(work, unlockWithPin(this, pin))

    /** Opens with the keys the biometric prompt released through [holder]'s cipher. */
    suspend fun unlockBiometric(holder: PinGuard): Boolean = withContext(work, unlockWithBiometrics(holder, this))

    suspend fun confirmPin(pin: CharArray): PinCheckResult =
        withContext(work, AppSessionConfirmPin(this, pin, 0)) as PinCheckResult

    fun biometricSupported(): Boolean =
        Build.VERSION.SDK_INT >= 30 &&
            appContext.getSystemService(BiometricManager::class.java)
                ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    suspend fun biometricOffer(): BiometricOffer = withContext(work, AppSessionBiometricOffer(this, 0)) as BiometricOffer

    suspend fun startBiometricSetup(pin: CharArray): BiometricSetupStart =
        withContext(work, AppSessionConfirmPin(this, pin, 1)) as BiometricSetupStart

    /** Stores the keys the setup's PIN unlocked under [ticket]'s cipher, once the prompt released it. */
    @Suppress("UNCHECKED_CAST")
    suspend fun finishBiometricSetup(ticket: PinGuard): Boolean =
        withContext(work, DataStoreImplDataLambda(this, ticket, null, 17) as suspend CoroutineScope.() -> Any?) as Boolean

    fun cancelBiometricSetup() {
        pendingSetup?.wipe()
        pendingSetup = null
    }

    /** Turns biometric unlock off: any setup in progress and the stored key copy. */
    suspend fun disableAll() {
        withContext(work, AppSessionBiometricOffer(this, 1))
    }

    suspend fun createAccount(
        username: String,
        discoverable: Boolean,
        ticket: String,
        pin: CharArray,
        wipeAfterTenWrongPins: Boolean,
        backupPassword: CharArray?,
        onStep: (RegisterStep) -> Unit,
    ): RegisterResult = withContext(work) {
        CreateAccountBlock(onStep, this@AppSession, username, discoverable, ticket, pin, wipeAfterTenWrongPins, backupPassword).run()
    }

    /** Fetches and opens the backup that [username] and [password] point at. */
    suspend fun prepareRestore(username: String, password: CharArray): RestorePreparation = withContext(work) {
        val url = config.backupUrl ?: return@withContext RestorePreparation.Failed("Backup isn't available in this build.")
        val cipher = try {
            BackupCipher.derive(username, password)
        } catch (e: Exception) {
            return@withContext RestorePreparation.Failed("The backup couldn't be opened. Please try again.")
        }
        try {
            val blob = BackupClient(ReadCapability(url, 7)).fetch(cipher.key.locator())
            if (blob == null) {
                cipher.close()
                return@withContext RestorePreparation.NotFound.INSTANCE
            }
            val payload = BackupPayload.decode(cipher.open(blob))
            RestorePreparation.Ready(payload.username, payload, cipher, payload.wipeAfterTenWrongPins)
        } catch (e: IOException) {
            cipher.close()
            RestorePreparation.Failed("Couldn't reach the server. Check your connection and try again.")
        } catch (e: Exception) {
            cipher.close()
            RestorePreparation.Failed("The backup couldn't be opened. Check the username and password.")
        }
    }

    suspend fun finishRestore(ready: RestorePreparation.Ready, pin: CharArray, onStep: (RegisterStep) -> Unit): RegisterResult =
        withContext(work) { FinishRestoreBlock(ready, onStep, this@AppSession, pin).run() }

    suspend fun migrate(pin: CharArray, wipeAfterTenWrongPins: Boolean) =
        withContext(work) { MigrateBlock(this@AppSession, pin, wipeAfterTenWrongPins).run() }

    /**
     * Change: [first] is the current PIN, [second] the new one, and the keys are sealed again
     * under it. Migration: seals the v1 keys under [second].
     */
    suspend fun changePin(purpose: PinPurpose, first: CharArray, second: CharArray) {
        if (purpose == PinPurpose.Migration) return migrate(second, wipeAfterTenWrongPins())
        withContext(work) {
            if (guard.beginAttempt(clock()) > 0L) throw UserFacingException("Too many wrong PINs. Try again later.", null)
            val keys = try {
                keyManager.unlock(first) {}
            } catch (e: WrongPinException) {
                if (guard.mustWipe()) {
                    AppGraph.current(databaseName)?.lock()
                    wipeAfterWrongPins()
                }
                throw UserFacingException("That isn't your current PIN.", null)
            }
            guard.succeeded()
            val bytes = (keys.lock as ByteArray) + (keys.awaiters as ByteArray) + ((keys.spareList as ByteArray?) ?: ByteArray(0))
            try {
                keyManager.persist(PinLayer.seal(second, LocalKeyManager.tunePinParams(), bytes))
            } finally {
                bytes.fill(0)
                keys.wipe()
            }
            pinEntered()
        }
    }

    /** The verification channels the sign-up can offer. */
    suspend fun resolveVerification(): VerificationChannels {
        val invite = inviteSpki != null
        val client = verify ?: return VerificationChannels(false, null, false, invite, false)
        val channels = client.channels()
        return VerificationChannels(channels.whatsapp, channels.whatsappSender, channels.sms, invite, channels.test)
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: AppSession? = null
    }
}

/*
 * The account and settings screens: the account's name and discoverability, receipts, the panic
 * wipe, notification settings (kept with the hosting activity's notification preferences), invite
 * codes, the delete-account confirmation and the turn-off-backup confirmation. reload reads the
 * account again; `busy` runs one messenger step at a time and reloads after it.
 */
package app.spirit.messenger.ui

import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BackupStatus
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.deleteAccount
import app.spirit.messenger.data.invite
import app.spirit.messenger.data.profileInfo
import app.spirit.messenger.data.signupInviteAllowance
import app.spirit.messenger.notify.StayConnectedService
import app.spirit.messenger.setPushWakeups
import app.spirit.ui.screens.conversation.BlockedUi
import app.spirit.ui.screens.conversation.NotificationHealthUi
import app.spirit.ui.screens.conversation.ProfileUiState
import com.google.firebase.messaging.Store
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    val accounts: Messenger,
    val privacy: Messenger?,
    val buildLabel: String,
    val lock: AppSession?,
    val notifications: NotificationControls?,
    val messenger: Messenger,
    val backups: Messenger?,
    clock: (() -> Long)?,
    dateText: ((Long) -> String)?,
) : ViewModel() {
    val scope = viewModelScope
    val clock: () -> Long = clock ?: { ProfileViewModelClock.invoke() as Long }
    val dateText: (Long) -> String = dateText ?: { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) }
    private val context: Context? get() = notifications as? Context
    private val prefs get() = context?.let { Store(it, 1).store }

    val state = MutableStateFlow(
        ProfileUiState(
            username = "", fingerprint = "", discoverable = false, inviteCode = null, inviteExpires = null,
            busy = false, error = null, confirmingDelete = false, deleteConfirmation = "", deleting = false,
            deleteError = null, buildLabel = buildLabel, backupStatus = null, backupAction = null,
            wipeAfterTen = lock?.wipeAfterTenWrongPins(), notificationsOn = null, stayConnected = false,
            notificationsBlocked = false, notificationHealth = null, pushWakeups = false, pushUnavailable = null,
            discreetNotifications = false, joinInvitesRemaining = null, joinInvitesEligible = false,
            joinInviteText = null, deliveredReceipts = null, readReceipts = false, blocked = emptyList(),
            chatLockLine = null, confirmingNewAddress = false, newAddressDone = false, showAdvanced = false,
            confirmingBackupOff = false, backupOffSpirit = false, backupOffPin = null, backupOffPinError = null,
            backupOffBusy = false,
        ),
    )

    init {
        scope.launch { reload() }
        @Suppress("UNCHECKED_CAST")
        scope.launch(block = ProfileViewModelCollect(this, null) as suspend CoroutineScope.() -> Unit)
        refreshNotifications()
    }

    suspend fun reload() {
        try {
            val account = accounts.profileInfo()
            val delivered = accounts.work { accounts.store.setting("receipts.delivered") } != "0"
            val read = accounts.work { accounts.store.setting("receipts.read") } == "1"
            // No backup messenger (or no backup service in this build) hides the Backup card.
            val backup = backups?.backupStatus()
            val blocked = accounts.work { accounts.store.blocked() }.map { BlockedUi(it.ed25519, it.username) }
            state.update {
                it.copy(
                    username = account?.username ?: "",
                    fingerprint = account?.fingerprint ?: "",
                    discoverable = account?.discoverable ?: false,
                    deliveredReceipts = delivered,
                    readReceipts = read,
                    wipeAfterTen = lock?.wipeAfterTenWrongPins(),
                    backupStatus = when (backup) {
                        BackupStatus.Off -> "Off"
                        BackupStatus.Pending -> "On, changes waiting to upload"
                        BackupStatus.UpToDate -> "On, up to date"
                        else -> null
                    },
                    backupAction = if (backup == BackupStatus.Off) "Turn on backup" else null,
                    blocked = blocked,
                )
            }
            // The join-invite allowance comes from the directory once (creating a join invite
            // brings the new count); offline, it is asked again on the next reload.
            if (account == null || state.value.joinInvitesRemaining != null) return
            val allowance = try {
                accounts.signupInviteAllowance()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return
            }
            state.update { it.copy(joinInvitesEligible = allowance?.eligible ?: false, joinInvitesRemaining = allowance?.remaining) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.update { it.copy(error = e.message) }
        }
    }

    /** Runs [block] with the busy flag up, shows a failure's message, then reloads. */
    fun busy(block: suspend () -> Unit) {
        if (state.value.busy) return
        state.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                block()
            } catch (e: UserFacingException) {
                state.update { it.copy(error = e.message) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.update { it.copy(error = e.message) }
            }
            state.update { it.copy(busy = false) }
            reload()
        }
    }

    /** Reads the notification preferences and whether the system lets the app post. */
    fun refreshNotifications() {
        val context = context ?: return
        val prefs = Store(context, 1)
        state.update {
            it.copy(
                notificationsOn = prefs.store.getBoolean("notifications", true),
                notificationsBlocked = context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == false,
                stayConnected = prefs.store.getBoolean("stay_connected", false),
                pushWakeups = prefs.store.getBoolean("push_wakeups", false),
                pushUnavailable = prefs.pushProblem,
                discreetNotifications = prefs.store.getBoolean("discreet", false),
                notificationHealth = health(context, prefs.store),
            )
        }
    }

    /** The last background check, and what on this phone may hold the checks back. */
    private fun health(context: Context, prefs: SharedPreferences): NotificationHealthUi {
        val at = prefs.getLong("last_check_at", 0)
        val lastCheck = if (at <= 0) "never" else
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at)) + " (" + (prefs.getString("last_check_outcome", null) ?: "?") + ")"
        val optimised = context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == false
        val bucket = context.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket ?: UsageStatsManager.STANDBY_BUCKET_ACTIVE
        return NotificationHealthUi(
            lastCheck,
            if (optimised) "Battery optimisation is on for Spirit, so Android may delay its checks for messages." else null,
            if (bucket >= UsageStatsManager.STANDBY_BUCKET_RARE) "Android runs Spirit rarely while it is unused, so its checks for messages come late." else null,
            Build.MANUFACTURER.equals("samsung", ignoreCase = true),
        )
    }

    private fun setPref(key: String, on: Boolean) {
        prefs?.edit()?.putBoolean(key, on)?.apply()
        refreshNotifications()
    }

    /** Turning them back on starts the stay-connected service again when staying connected is on. */
    fun onNotifications(on: Boolean) {
        setPref("notifications", on)
        if (on && prefs?.getBoolean("stay_connected", false) == true) onStayConnected(true)
    }

    /** Turning it on starts the stay-connected service; the service stops itself once it is turned off. */
    fun onStayConnected(on: Boolean) {
        setPref("stay_connected", on)
        context?.takeIf { on }?.let { it.startForegroundService(Intent(it, StayConnectedService::class.java)) }
    }

    fun onDiscreet(on: Boolean) = setPref("discreet", on)

    /** Push wakeups go through the hosting activity: the push token, then the routes (or turning them off). */
    fun onPushWakeups(on: Boolean) {
        val activity = notifications as? MainActivity ?: return setPref("push_wakeups", on)
        scope.launch { activity.setPushWakeups(on, Store(activity, 1), accounts); refreshNotifications() }
    }

    /** Opens the system's notification settings for this app. */
    fun onOpenAppSettings() {
        val context = context ?: return
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    fun onNewAddressDismissed() = state.update { it.copy(confirmingNewAddress = false, newAddressDone = false) }

    fun onTurnOffBackupDismissed() = state.update { it.copy(confirmingBackupOff = false, backupOffSpirit = false) }

    fun onBackupOffPinDismiss() = state.update { it.copy(backupOffPin = null, backupOffPinError = null, backupOffBusy = false) }

    fun onDeleteDismissed() = state.update { it.copy(confirmingDelete = false, deleteConfirmation = "", deleteError = null) }

    /** True once the account is deleted; the account screen then leaves. */
    val deleted = MutableStateFlow(false)

    @Suppress("UNCHECKED_CAST")
    fun onCreateInvite() = busy(ProfileViewModelOnCreateInvite(this, null) as suspend () -> Unit)

    @Suppress("UNCHECKED_CAST")
    fun onCreateJoinInvite() = busy(ProfileViewModelOnCreateInviteSignup(this, null) as suspend () -> Unit)

    fun onDeleteRequested() = state.update { it.copy(confirmingDelete = true, deleteConfirmation = "", deleteError = null) }

    fun onDeleteConfirmation(text: String) = state.update { it.copy(deleteConfirmation = text, deleteError = null) }

    /** Deletes the account once DELETE is typed; a failure stays in the dialog. */
    fun onDeleteConfirmed() {
        val current = state.value
        if (current.deleting) return
        if (current.deleteConfirmation.trim() != "DELETE") {
            state.update { it.copy(deleteError = "Type DELETE to confirm.") }
            return
        }
        state.update { it.copy(deleting = true, deleteError = null) }
        scope.launch {
            try {
                accounts.deleteAccount()
                state.update { it.copy(deleting = false, confirmingDelete = false) }
                deleted.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.update { it.copy(deleting = false, deleteError = e.message ?: "The account couldn't be deleted.") }
            }
        }
    }
}

/** Runs account work for the profile, then reloads the view model. */
internal suspend fun profileWarmup(model: ProfileViewModel) {
    model.accounts.work { model.accounts.invite() }
    model.reload()
}

/*
 * Turns Backup on, or gives it a new password, under a key derived from the username and that
 * password, picking one of two flows by which constructor built the object. Each flow does its
 * new-key work inside `cipher.use`. It queues the old backup for deletion only when the old keys'
 * locator differs from the new one. It then runs `deletePendingBackups` and `changed`. The
 * replacement flow runs a prepared `BackupReplacement` through `PhotoPrep`, while the fresh flow
 * uploads current data and needs saved keys, or it throws.
 */
package app.spirit.messenger.data

import app.relay.crypto.BackupCipher
import app.spirit.messenger.ui.SpiritModeRoutesReplacement as BackupReplacement
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException

class StartNewBackupSuspend private constructor(
    private val classId: Int,
    private val messenger: Messenger,
    private val password: CharArray,
    private val replacement: BackupReplacement?,
) : suspend () -> Any? {
    /**
     * Sets `classId` 0, so `replacement` is never null when that flow runs.
     */
    constructor(
        messenger: Messenger,
        password: CharArray,
        replacement: BackupReplacement?,
    ) : this(0, messenger, password, replacement)

    /**
     * Sets `classId` 1 and a null `replacement`, which the fresh flow never reads.
     */
    constructor(
        messenger: Messenger,
        password: CharArray,
    ) : this(1, messenger, password, null)

    /**
     * Both branches return `Unit`; any exception, including `UserFacingException`, reaches the
     * caller.
     */
    override suspend fun invoke(): Any? = when (this.classId) {
        0 -> startNewBackupWithReplacement()
        else -> startNewBackupFresh()
    }

    /**
     * Turn Backup on with a new password, using the replacement that the caller
     * already prepared (`replacement`). The replacement is run through [PhotoPrep]
     * under the key derived from the new password first; the old backup is queued
     * for deletion only after that, and only if its locator differs from the new one.
     *
     * If preparing the replacement throws, nothing below is reached, so the old
     * Backup and its keys stay as they were.
     */
    private suspend fun startNewBackupWithReplacement(): Any? {
        val backups = messenger.backups
        if (backups == null) throw UserFacingException("Backup isn't available in this build.", null)
        val me = messenger.me()
        // Read before any new work, and null when no keys are saved, in which case no old backup
        // is queued.
        val oldKeys = messenger.store.backupKeys()
        val replacement = replacement
        // Closed when the `use` block ends, so every step needing the new key or its locator sits
        // inside it.
        val cipher = BackupCipher.derive(me.username, password)
        cipher.use {
            // Prepare the replacement under the new key, tagged with a SHA-256 of the
            // new key's locator. If this throws, the old Backup and its keys are untouched.
            PhotoPrep.run(
                replacement,
                MessageDigest.getInstance("SHA-256").digest(
                    ("spirit-backup-tag-v1|" + cipher.key.locator()).toByteArray(Charsets.UTF_8),
                ),
                { messenger.recoveryKek(me.username, password) },
                { messenger.uploadBackup(cipher) },
                {
                    // The new keys are kept, wrapped with the device state key, once the upload is in.
                    val deviceKey = messenger.deviceStateKey()
                    try { messenger.store.saveBackupKeys(cipher.exportWrapped(deviceKey)); messenger.store.setBackupDirty(false) }
                    finally { deviceKey.fill(0) }
                },
            )

            // Only once the new Backup is prepared, queue the old copy for deletion
            // when it lives under a different locator.
            if (oldKeys != null) {
                // A cipher is built from the old keys only to read their locator, and is closed at
                // once.
                val oldLocator = messenger.cipherFrom(oldKeys).use { it.key.locator() }
                if (oldLocator != cipher.key.locator()) messenger.queueBackupDelete(oldKeys)
            }
            messenger.backupCheckStarted()
        }

        // Runs after the new cipher is closed, so any old keys queued above are handled here.
        messenger.deletePendingBackups()
        messenger.changed()
        return Unit
    }

    /**
     * Set a new Backup password for a Backup that's already on.
     *
     * First it uploads the current data, encrypted under the key derived from the new
     * password. Only after that upload succeeds does it save the new wrapped keys
     * locally and queue the backup under the old password's locator for deletion.
     * A failed upload therefore leaves the old Backup and its saved keys as they were.
     */
    private suspend fun startNewBackupFresh(): Any? {
        val backups = messenger.backups
        if (backups == null) throw UserFacingException("Backup isn't available in this build.", null)
        val oldKeys = messenger.store.backupKeys()
        // The fresh flow needs saved keys, since it retires the backup they point to.
        if (oldKeys == null) throw UserFacingException("Backup is off.", null)
        val me = messenger.me()
        // Taken before deriving the new cipher, so only one cipher is open during the upload.
        val oldLocator = messenger.cipherFrom(oldKeys).use { it.key.locator() }
        val cipher = BackupCipher.derive(me.username, password)
        cipher.use {
            // 1) Upload the current Backup under the NEW key. Any failure here is
            //    reported to the user and leaves the saved keys unchanged.
            try { messenger.uploadBackup(cipher) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { throw UserFacingException("Couldn't save the backup with the new password. Check your connection and try again.", null) }

            // 2) Save the new key wrapped with the device state key, then wipe the
            //    device state key from memory.
            val deviceKey = messenger.deviceStateKey()
            // Dirty is cleared only after the upload succeeded; `finally` zeroes the device key
            // even when saving throws.
            try { messenger.store.saveBackupKeys(cipher.exportWrapped(deviceKey)); messenger.store.setBackupDirty(false) }
            finally { deviceKey.fill(0) }
            messenger.backupCheckStarted()

            // 3) Retire the backup under the OLD password's locator. Skipped when the
            //    two passwords resolve to the same locator.
            if (cipher.key.locator() != oldLocator) messenger.queueBackupDelete(oldKeys)
        }

        // Handles the old keys queued above, once the new cipher is closed.
        messenger.deletePendingBackups()
        messenger.changed()
        return Unit
    }
}

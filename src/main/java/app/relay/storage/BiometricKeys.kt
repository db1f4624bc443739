/*
 * Seals the safe's two secrets in a no-backup file under a biometric-bound Android Keystore
 * AES-GCM key, and keeps a guard record of the last PIN entry beside it. Enrollment calls
 * enrollCipher, then the caller authenticates the cipher and passes it to store. Unlocking calls
 * unlockCipher, then the caller authenticates it and passes it to open. The key file, guard file
 * and change marker are per-slot files in noBackupFilesDir, and every public method locks on this
 * instance, so calls on one object never interleave. A missing or invalidated key wipes everything
 * and leaves only the change marker.
 */
package app.relay.storage

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException

import java.io.File
import java.security.KeyStore
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The biometric unlock. The safe's two secrets are sealed under an AES-GCM
 * Android Keystore key, bound with a fixed AAD. On invalidation only this key
 * and its files are destroyed, a change marker is left behind and
 * [BiometricInvalidatedException] is thrown.
 */
internal class BiometricKeys(
    private val context: Context,
    slot: String = "",
) {
    /**
     * [slot] namespaces the Keystore alias and the file names so different
     * slots never share them. The default "" keeps the unsuffixed names.
     */
    private val alias: String
    private val suffix: String

    init {
        // Slot must be 0 to 16 lowercase ASCII letters or digits, which keeps dots and path
        // separators out of the alias and file names; anything else throws
        // IllegalArgumentException.
        require(slot.matches(Regex("^[a-z0-9]{0,16}$")))
        // For slot "a1" the alias is relay.local.bio.v1.a1 and the key file is keys.bio.a1.bin.
        alias = if (slot.isEmpty()) "relay.local.bio.v1" else "relay.local.bio.v1.$slot"
        suffix = if (slot.isEmpty()) "" else ".$slot"
    }

    /** keys.bio: version byte + 12-byte GCM IV + ciphertext and tag, 93 bytes in total. */
    private val file: File get() = File(context.noBackupFilesDir, "keys.bio$suffix.bin")
    /**
     * Empty marker file whose presence signals that the key was found gone or invalidated; only
     * unlockCipher creates it, and destroy removes it.
     */
    internal val changedFile: File get() = File(context.noBackupFilesDir, "bio.changed$suffix")
    /**
     * Holds the BiometricPolicy.Record as the text v1;bootCount;pinAt;flag, where flag is 0 or 1;
     * writeRecord writes it and record parses it.
     */
    private val guardFile: File get() = File(context.noBackupFilesDir, "bio.guard$suffix")

    /**
     * Checks only the key file, so the Keystore key may still be missing; unlockCipher is where
     * that is detected.
     */
    @Synchronized
    fun exists(): Boolean = file.exists()

    /** Persist the safe's secrets under the enrollment cipher once the caller has authenticated it. */
    @Synchronized
    fun store(
        cipher: Cipher,
        secrets: SafeSecrets,
    ) {
        // Concatenation builds a new array with the first secret at offset 0 and the second after
        // it; open splits it back at byte 32.
        val payload = secrets.first + secrets.second
        val stored =
            try {
                // The same AAD must be supplied in open, or doFinal there fails the tag check.
                cipher.updateAAD(AAD)
                cipher.doFinal(payload)
            } finally {
                // Zeroes the concatenated plaintext copy even when encryption throws; the arrays
                // inside secrets are not touched here.
                Arrays.fill(payload, 0)
            }
        // Writing a temp file and then renaming it keeps an interrupted write from replacing the
        // key file; a failed rename throws IllegalStateException and leaves the temp file behind.
        val target = File(context.noBackupFilesDir, file.name + ".tmp")
        // Writes version 1, then the IV the cipher chose at init, then the ciphertext with its
        // tag: 1 + 12 + 64 + 16 = 93 bytes for a 64-byte payload.
        target.writeBytes(byteArrayOf(1) + cipher.iv + stored)
        check(target.renameTo(file)) { "could not store biometric key file" }
    }

    /** Decrypt the safe's secrets with an authenticated cipher from [unlockCipher]. */
    @Synchronized
    fun open(cipher: Cipher): SafeSecrets {
        val blob = file.readBytes()
        // Only the exact version-1, 93-byte layout is accepted; any other size or version throws
        // IllegalArgumentException.
        require(blob.size == 93 && blob[0] == 1.toByte()) {
            "biometric key file corrupt"
        }
        cipher.updateAAD(AAD)
        // Decryption skips the 13-byte header, leaving 80 bytes: 64 of ciphertext and a 16-byte
        // tag. A wrong tag or AAD makes doFinal throw.
        val plain = cipher.doFinal(blob, 13, blob.size - 13)
        try {
            // Returns copies of bytes 0-31 and 32-63, so the decrypted array can be zeroed before
            // returning.
            return SafeSecrets(plain.copyOfRange(0, 32), plain.copyOfRange(32, 64))
        } finally {
            Arrays.fill(plain, 0)
        }
    }

    /** Record a PIN entry: boot count (-1 when unknown) and time; the PIN is no longer required. */
    @Synchronized
    fun pinEntered(
        pinAt: Long,
        bootCount: Int?,
    ) {
        // A null boot count is stored as -1, so the record always has four parseable fields.
        writeRecord(BiometricPolicy.Record(bootCount ?: -1, pinAt, false))
    }

    /** The guard record; a missing, malformed or unreadable guard reads as null. */
    @Synchronized
    fun record(): BiometricPolicy.Record? {
        if (!guardFile.exists()) return null
        // A read failure becomes null instead of throwing.
        val fields = runCatching { guardFile.readText().trim().split(";") }.getOrNull() ?: return null
        // Exactly four fields starting with v1 are required; a record with an extra field, for
        // example, reads as absent.
        if (fields.size != 4 || fields[0] != "v1") return null
        val boot = fields[1].toIntOrNull() ?: return null
        val pinAt = fields[2].toLongOrNull() ?: return null
        // Any flag other than "0" counts as PIN required, so a damaged flag still asks for the
        // PIN.
        return BiometricPolicy.Record(boot, pinAt, fields[3] != "0")
    }

    /** Mark the PIN as required, keeping the rest of the record. */
    @Synchronized
    fun requirePin() {
        // Without a readable record nothing is written, so this never creates a guard.
        val current = record() ?: return
        writeRecord(BiometricPolicy.Record(current.bootCount, current.pinAt, true))
    }

    /**
     * Destroy the biometric unlock: the Keystore key, the key file (overwritten
     * with zeros best-effort before removal), the guard and the change marker.
     */
    @Synchronized
    fun destroy() {
        destroyKeyAndFile()
        guardFile.delete()
        changedFile.delete()
    }

    private fun destroyKeyAndFile() {
        // A Keystore failure is swallowed so that the key file is still wiped.
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        }
        if (file.exists()) {
            // The overwrite length is the file's current size, and a failed overwrite still lets
            // the delete run.
            runCatching { file.writeBytes(ByteArray(file.length().toInt())) }
            file.delete()
        }
    }

    /**
     * Build the decryption cipher for the stored file. If the Keystore key is
     * gone or permanently invalidated, wipe the biometric unlock, leave the
     * change marker and throw [BiometricInvalidatedException].
     */
    @Synchronized
    fun unlockCipher(): Cipher {
        // The file is validated before the key lookup, so a corrupt file throws
        // IllegalArgumentException without wiping anything.
        val blob = file.readBytes()
        require(blob.size == 93 && blob[0] == 1.toByte()) {
            "biometric key file corrupt"
        }
        // A missing alias and an entry of another type both read as null.
        val key =
            (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
        if (key == null) {
            // destroy deletes the change marker, so the marker is created only after it. Both
            // invalidation paths keep this order.
            destroy()
            runCatching { changedFile.createNewFile() }
            throw BiometricInvalidatedException("biometric key invalidated")
        }
        try {
            return Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The IV is read from bytes 1-12 of the file, with a 128-bit tag, matching the
                // layout store wrote.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 1, 12))
            }
        } catch (invalidated: KeyPermanentlyInvalidatedException) {
            // Raised when the key was invalidated, for instance by a new biometric enrollment,
            // which setInvalidatedByBiometricEnrollment below requests.
            destroy()
            runCatching { changedFile.createNewFile() }
            throw BiometricInvalidatedException("biometric key invalidated")
        }
    }

    /**
     * Build the enrollment cipher on a fresh key, in StrongBox when the device
     * has it; the caller authenticates it, then [store]s. Any existing key and
     * key file are destroyed first.
     */
    @Synchronized
    fun enrollCipher(): Cipher {
        // The new key reuses the same alias, so the old key and the file sealed under it are
        // removed first; the guard record and change marker are kept.
        destroyKeyAndFile()
        // Builds a 256-bit AES-GCM key that requires user authentication; the flag selects
        // StrongBox backing.
        val newKey: (Boolean) -> SecretKey =
            { strongBox ->
                KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            ).apply {
                                setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                setKeySize(256)
                                setUserAuthenticationRequired(true)
                                // Every use of the key needs its own strong biometric auth.
                                if (Build.VERSION.SDK_INT >= 30) {
                                    BiometricApiModelHelpers0.applyUserAuthParameters(this)
                                }
                                // Enrolling a new biometric permanently invalidates the key, which
                                // unlockCipher turns into BiometricInvalidatedException.
                                setInvalidatedByBiometricEnrollment(true)
                                if (Build.VERSION.SDK_INT >= 28) {
                                    // The key is usable only while the device is unlocked, and
                                    // this is set only on API 28 and above.
                                    BiometricApiModelHelpers1.requireUnlockedDevice(this)
                                }
                                if (strongBox) BiometricApiModelHelpers1.enableStrongBox(this)
                            }.build(),
                        )
                    }.generateKey()
            }
        // StrongBox is tried only on API 28 and above when the feature is declared;
        // StrongBoxUnavailableException falls back to a key without it.
        val secretKey =
            if (Build.VERSION.SDK_INT >= 28 &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            ) {
                try {
                    newKey(true)
                } catch (absent: StrongBoxUnavailableException) {
                    newKey(false)
                }
            } else {
                newKey(false)
            }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No IV is passed, so the Keystore picks one, and store reads it back from cipher.iv.
            init(Cipher.ENCRYPT_MODE, secretKey)
        }
    }

    /** Write the guard record to a temporary file, then move it into place. */
    private fun writeRecord(updated: BiometricPolicy.Record) {
        // Uses the same temp-and-rename scheme as store; boot count 5, pinAt 1000 and PIN not
        // required are written as v1;5;1000;0.
        val target = File(context.noBackupFilesDir, guardFile.name + ".tmp")
        target.writeText("v1;" + updated.bootCount + ";" + updated.pinAt + ";" + (if (updated.pinRequired) 1 else 0))
        check(target.renameTo(guardFile)) { "could not store biometric record" }
    }

    companion object {
        /**
         * Bound as associated data on both encrypt and decrypt; a different value makes every
         * existing key file fail to open.
         */
        val AAD: ByteArray = "relay-local-keys-bio-v1".toByteArray(Charsets.UTF_8)
    }
}

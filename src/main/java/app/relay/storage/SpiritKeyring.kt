/*
 * Keeps one profile's Spirit Mode, protected-media vault and recovery records as versioned files
 * in dir. The recovery and vault records are sealed by the device seal, and the mode record is sealed by
 * RawKeyAead under a PIN key the caller supplies. The recovery record must come first, because
 * createVault and setUpSpiritMode both seal a copy of their secret to the recovery public key
 * through envelope and refuse to run without it. Unwrapped keys come back through Keystore ciphers
 * passed in by the caller and must be exactly 32 bytes. Replacement sets sit beside the live files
 * as .pending files and are promoted or wiped together, depending on a device-sealed replace
 * marker.
 */
package app.relay.storage

import androidx.tracing.Trace

import app.relay.crypto.native_.Relay_cryptoKt.chatLockGenerate

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom

import javax.crypto.Cipher

/**
 * The persisted Spirit Mode, protected-media vault and recovery records for one profile.
 * Every record starts with a version byte:
 *  - spirit-mode.v1.bin: version, key epoch (4 bytes BE), then the Keystore-wrapped ks and its
 *    recovery envelope, sealed by [RawKeyAead] under the caller's key with an AAD bound to the epoch.
 *  - spirit-recovery.v1.bin: recovery public key and the wrapped recovery private key, sealed by [DeviceSeal].
 *  - protected-media-vault.v1.bin: vault public key, Keystore-wrapped vault secret and its recovery
 *    envelope, sealed by [DeviceSeal].
 *
 * Replacement sets are staged as ".pending" files next to the live ones and are promoted by
 * [commitPendingRecovery] or dropped by [discardPendingRecovery].
 */
class SpiritKeyring(
    val dir: File,
    val keystore: SpiritKeystore,
    val device: DeviceSeal,
    suffix: String,
) {
    init {
        // The suffix becomes part of every file name, so only up to 16 lowercase letters or digits
        // are accepted, and an empty suffix is allowed.
        require(suffix.matches(Regex("^[a-z0-9]{0,16}$")))
    }
    /**
     * For example, suffix "b2" gives "spirit-mode.v1.b2.bin", while an empty suffix gives
     * "spirit-mode.v1.bin".
     */
    val suffix = if (suffix.isEmpty()) "" else ".$suffix"
    /**
     * Source of the fresh 32-byte ks drawn in setUpSpiritMode.
     */
    val random = SecureRandom()

    class Recovered(val keyEpoch: Int?, val spiritMode: Boolean, val vault: Boolean) {
        // Prints only the epoch and the two flags, so logging it exposes no key bytes.
        override fun toString() = "Recovered(epoch=$keyEpoch, spiritMode=$spiritMode, vault=$vault)"
    }

    enum class RecoveryPath { Recover, SetUpAgainOnly, Nothing }

    /** Result of a confirmed fresh start after the PIN root was lost. */
    class Reset(val keyEpoch: Int?, val spiritMode: Boolean, val vault: Boolean) {
        /**
         * keyEpoch is null unless resetAfterLostPinRoot recreated Spirit Mode; the flags say which
         * records existed before the reset.
         */
        override fun toString() = "Reset(epoch=$keyEpoch, spiritMode=$spiritMode, vault=$vault)"
    }

    /**
     * These getters build a new File on every read, so the names always follow dir and the suffix
     * and are never cached.
     */
    val modeFile get() = File(dir, "spirit-mode.v1$suffix.bin")
    val recoveryFile get() = File(dir, "spirit-recovery.v1$suffix.bin")
    val vaultFile get() = File(dir, "protected-media-vault.v1$suffix.bin")

    /**
     * Holds a version byte and then a DeviceSeal payload bound to AAD_REPLACE; whether it opens
     * decides if commitPendingRecovery promotes or discards the pending set.
     */
    val replaceMarker get() = File(dir, "spirit-recovery-replace.v1$suffix.bin")

    @Synchronized fun spiritModeExists() = modeFile.exists()
    @Synchronized fun recoveryExists() = recoveryFile.exists()
    @Synchronized fun vaultExists() = vaultFile.exists()
    /** True when a Spirit Mode record exists but its keystore key is gone or permanently invalidated. */
    @Synchronized fun isKeyInvalidated(): Boolean = modeFile.exists() &&
        try { keystore.unwrapCipher(SpiritKeystore.Purpose.SpiritMode); false } catch (e: SpiritKeyInvalidatedException) { true }
    /**
     * Counts only the three live records; .pending files and the marker are ignored.
     */
    @Synchronized fun anyRecordExists() = modeFile.exists() || vaultFile.exists() || recoveryFile.exists()

    /** The key epoch is stored in plaintext, so reading it never decrypts ks. */
    @Synchronized fun keyEpoch(): Int? {
        val f = modeFile
        if (!f.exists()) return null
        // readMode throws SpiritRecordException for a short or unknown-version file, which is why
        // resetAfterLostPinRoot wraps this call.
        return readMode().first
    }

    /** Seals [secret] to the recovery public key. */
    fun envelope(secret: ByteArray, aad: ByteArray): ByteArray {
        // Only the recovery read runs under the lock; the sealing below runs outside it.
        val pub = synchronized(this) {
            if (recoveryExists()) readRecovery().first else null
        }
        if (pub == null) {
            error("recovery identity required")
        }
        // openEnvelope must be given the same info string and aad to recover secret.
        return seal(pub, SPIRIT_ENV_INFO, aad, secret)
    }

    /**
     * Creates the recovery keypair and stores its private half wrapped under [pinKey] and
     * [backupKey]. Returns a copy of the public key.
     */
    @Synchronized fun createRecovery(pinKey: ByteArray, backupKey: ByteArray): ByteArray {
        // A second call would overwrite the only stored copy of the recovery private key, so it is
        // refused.
        check(!recoveryExists()) { "recovery identity exists" }
        val kp = chatLockGenerate()
        val priv = kp.secretKey; val pub = kp.publicKey; val id = kp.keyId
        try {
            val privRecord = wrapRecoveryPrivate(pub, priv, pinKey, backupKey)
            // The public key is stored inside the device seal, and the private key is stored
            // doubly wrapped as built by wrapRecoveryPrivate.
            Trace.write(recoveryFile, recoveryBytes(pub, privRecord))
        } finally {
            // The finally block wipes the private key even if wrapping or writing throws; only the
            // public key leaves this method.
            priv.fill(0)
        }
        return pub.copyOf()
    }

    /** Creates the protected-media vault keypair; needs the recovery identity for its envelope. */
    @Synchronized fun createVault() {
        check(!vaultExists()) { "vault exists" }
        check(recoveryExists()) { "recovery identity required before the vault (design 2.3)" }
        val kp = chatLockGenerate()
        val priv = kp.secretKey; val pub = kp.publicKey; val id = kp.keyId
        try {
            // A Keystore key for the vault purpose wraps the secret, and the envelope gives a
            // second route to it through the recovery private key.
            keystore.generate(SpiritKeystore.Purpose.ProtectedMedia)
            val wrapped = keystore.wrap(SpiritKeystore.Purpose.ProtectedMedia, priv)
            // envelope takes this instance's lock again, and JVM monitors are reentrant, so this
            // does not deadlock.
            val env = envelope(priv, AAD_ENV_VAULT)
            Trace.write(vaultFile, vaultBytes(pub, wrapped, env))
        } finally {
            priv.fill(0)
        }
    }

    /**
     * Promotes the pending record set if the replace marker opens, otherwise discards it.
     */
    @Synchronized fun commitPendingRecovery() {
        // If the marker is missing or fails to open, the pending set is wiped instead of promoted.
        if (pendingRecoveryTag() == null) {
            discardPendingRecovery()
            return
        }
        // Each pending file is renamed atomically over its live counterpart, and a missing pending
        // file leaves that live record as it is. If a move throws, the records already moved stay
        // replaced and the rest are not moved.
        for (live in listOf(modeFile, vaultFile, recoveryFile)) {
            val pending = pending(live)
            if (pending.exists()) {
                try {
                    Files.move(
                        pending.toPath(), live.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (e: Exception) {
                    // The cause is not attached; only the record name is reported.
                    throw IllegalStateException("could not store " + live.name)
                }
            }
        }
        val m = replaceMarker
        if (m.exists()) {
            try {
                // The marker is overwritten with zeros of its own length before it is deleted. A
                // failed overwrite is ignored so the delete still runs.
                m.writeBytes(ByteArray(m.length().toInt()))
            } catch (_: Throwable) {
            }
            m.delete()
        }
        // Any .tmp sibling of the marker is removed too; deleting a file that does not exist just
        // returns false.
        File(m.parentFile, m.name + ".tmp").delete()
    }

    @Synchronized fun destroy() {
        // Keystore keys first, then the records and any pending set.
        try {
            // Failures while deleting Keystore keys are swallowed so that shredding the files
            // below always happens.
            keystore.delete(SpiritKeystore.Purpose.SpiritMode)
        } catch (t: Throwable) {
        }
        try {
            keystore.delete(SpiritKeystore.Purpose.ProtectedMedia)
        } catch (t: Throwable) {
        }
        Trace.shred(modeFile)
        Trace.shred(vaultFile)
        Trace.shred(recoveryFile)
        // The marker and any pending records are cleared the same way as after a rejected commit.
        discardPendingRecovery()
    }

    /**
     * Overwrites and deletes the replace marker and any pending records; live records are
     * not touched.
     */
    @Synchronized fun discardPendingRecovery() {
        val m = replaceMarker
        if (m.exists()) {
            try {
                m.writeBytes(ByteArray(m.length().toInt()))
            } catch (_: Throwable) {
            }
            m.delete()
        }
        File(m.parentFile, m.name + ".tmp").delete()
        // Each pending record is zero-filled and deleted in the same way as the marker, along with
        // its .tmp sibling.
        for (live in listOf(modeFile, vaultFile, recoveryFile)) {
            val pending = pending(live)
            if (pending.exists()) {
                try {
                    pending.writeBytes(ByteArray(pending.length().toInt()))
                } catch (_: Throwable) {
                }
                pending.delete()
            }
            File(pending.parentFile, pending.name + ".tmp").delete()
        }
    }

    /**
     * For example, spirit-mode.v1.bin maps to spirit-mode.v1.bin.pending in the same dir.
     */
    fun pending(file: File) = File(dir, file.name + ".pending")

    @Synchronized fun pendingRecoveryTag(): ByteArray? {
        val file = replaceMarker
        if (!file.exists()) return null
        val bytes = file.readBytes()
        if (bytes.isEmpty() || bytes[0] != 1.toByte()) return null
        return try {
            // Any failure to open, such as damaged bytes or the wrong binding, yields null, so
            // callers treat it the same as a missing marker.
            device.open(AAD_REPLACE, bytes.copyOfRange(1, bytes.size))
        } catch (e: Throwable) {
            null
        }
    }

    /** Opens the mode record with [pinKey] and unwraps ks with the Keystore [cipher]. */
    @Synchronized fun openKs(pinKey: ByteArray, cipher: Cipher): ByteArray {
        // fields[0] is the Keystore-wrapped ks; the recovery envelope in fields[1] is not used
        // here.
        val fields = openMode(pinKey).second
        val ks: ByteArray
        try {
            ks = cipher.doFinal(fields[0])
        } catch (e: Exception) {
            // Cipher errors become SpiritRecordException, so a bad record and a bad key give
            // callers one failure type.
            throw SpiritRecordException()
        }
        if (ks.size != 32) {
            // A result of any length other than 32 is wiped before the exception is thrown.
            ks.fill(0)
            throw SpiritRecordException()
        }
        return ks
    }

    /** Returns the key epoch and the mode record's fields: wrapped ks and its recovery envelope. */
    fun openMode(pinKey: ByteArray): Pair<Int, List<ByteArray>> {
        val (epoch, sealed) = readMode()
        // The AAD repeats the version byte and the 4-byte epoch, so altering the plaintext epoch
        // makes RawKeyAead.open fail; for epoch 3 the bytes after AAD_MODE are 01 00 00 00 03.
        val aad = AAD_MODE + byteArrayOf(1) + ByteBuffer.allocate(4).putInt(epoch).array()
        return epoch to split(2, RawKeyAead.open(pinKey, aad, sealed))
    }

    /** Returns the vault record's fields: public key, wrapped secret and recovery envelope. */
    fun openVault(): List<ByteArray> {
        val file = vaultFile
        val bytes = file.readBytes()
        // The vault record has no plaintext header beyond its version byte, unlike the mode
        // record.
        if (bytes.isEmpty() || bytes[0] != 1.toByte()) throw SpiritRecordException("unknown vault record version")
        val parts = split(3, device.open(AAD_VAULT, bytes.copyOfRange(1, bytes.size)))
        if (parts[0].size != 32) throw SpiritRecordException()
        return parts
    }

    /** The standalone vault secret, unwrapped with the Keystore [cipher]. */
    @Synchronized fun openVaultSecret(cipher: Cipher): ByteArray {
        // Only parts[1], the Keystore-wrapped secret, is used; the public key and the envelope are
        // ignored.
        val parts = openVault()
        val secret: ByteArray
        try {
            secret = cipher.doFinal(parts[1])
        } catch (e: Exception) {
            throw SpiritRecordException()
        }
        if (secret.size != 32) {
            secret.fill(0)
            throw SpiritRecordException()
        }
        return secret
    }

    fun readMode(): Pair<Int, ByteArray> {
        val bytes = modeFile.readBytes()
        // At least 5 bytes are needed: the version byte and the big-endian epoch.
        if (bytes.size < 5 || bytes[0] != 1.toByte()) {
            throw SpiritRecordException("unknown spirit mode record version")
        }
        val epochBytes = bytes.copyOfRange(1, 5)
        if (epochBytes.size != 4) throw SpiritRecordException()
        // ByteBuffer reads big-endian, so header bytes 01 00 00 01 00 give epoch 256.
        val epoch = ByteBuffer.wrap(epochBytes).int
        // The rest is returned still sealed, which lets keyEpoch work without the PIN key.
        return epoch to bytes.copyOfRange(5, bytes.size)
    }

    fun readRecovery(): Pair<ByteArray, ByteArray> {
        val bytes = recoveryFile.readBytes()
        if (bytes.isEmpty() || bytes[0] != 1.toByte()) {
            throw SpiritRecordException("unknown recovery record version")
        }
        // parts[0] is the 32-byte recovery public key, and parts[1] is the private key wrapped
        // under both the PIN key and the backup key.
        val parts = split(2, device.open(AAD_REC_FILE, bytes.copyOfRange(1, bytes.size)))
        if (parts[0].size != 32) throw SpiritRecordException()
        return parts[0] to parts[1]
    }

    fun recoveryBytes(pub: ByteArray, priv: ByteArray): ByteArray {
        // Each field is written with a 2-byte big-endian length prefix.
        val out = ByteArrayOutputStream()
        for (field in arrayOf(pub, priv)) {
            // The 2-byte prefix limits each field to 65535 bytes.
            require(field.size <= 65535) { "field too long" }
            // For a 300-byte field the prefix bytes are 0x01 and 0x2C.
            out.write(field.size ushr 8)
            out.write(field.size and 0xff)
            out.write(field)
        }
        // The version byte stays outside the seal so readRecovery can check it before opening.
        return byteArrayOf(1) + device.seal(AAD_REC_FILE, out.toByteArray())
    }

    fun vaultBytes(pub: ByteArray, wrapped: ByteArray, env: ByteArray): ByteArray {
        // Each field is written with a 2-byte big-endian length prefix.
        val out = ByteArrayOutputStream()
        for (field in arrayOf(pub, wrapped, env)) {
            require(field.size <= 65535) { "field too long" }
            out.write(field.size ushr 8)
            out.write(field.size and 0xff)
            out.write(field)
        }
        // Sealed under AAD_VAULT, the same binding openVault uses to open it.
        return byteArrayOf(1) + device.seal(AAD_VAULT, out.toByteArray())
    }

    /**
     * Wipes every record and sets up a new recovery identity, then recreates Spirit Mode (with
     * the next key epoch) and the vault where they existed before.
     */
    @Synchronized fun resetAfterLostPinRoot(confirmed: Boolean, pinKey: ByteArray, backupKey: ByteArray): Reset {
        require(confirmed) { "setting Spirit Mode up again needs the user's explicit confirmation" }
        val hadSpiritMode = spiritModeExists()
        val hadVault = vaultExists()
        // A missing or unreadable mode record falls back to epoch 1, so in that case the recreated
        // record gets epoch 2.
        val oldEpoch = try {
            keyEpoch()
        } catch (_: Throwable) {
            null
        } ?: 1
        // hadSpiritMode, hadVault and oldEpoch are read before destroy because destroy shreds the
        // files those checks rely on.
        destroy()
        // The recovery identity must come first, because setUpSpiritMode and createVault both seal
        // envelopes to its public key.
        createRecovery(pinKey, backupKey)
        var newEpoch: Int? = null
        if (hadSpiritMode) {
            // For an old epoch of 4, the new mode record carries epoch 5.
            newEpoch = oldEpoch + 1
            setUpSpiritMode(newEpoch, pinKey)
        }
        if (hadVault) {
            createVault()
        }
        return Reset(newEpoch, hadSpiritMode, hadVault)
    }

    @Synchronized fun setUpSpiritMode(epoch: Int, pinKey: ByteArray) {
        // Setup runs only when no mode record exists and a recovery record does; otherwise the
        // matching error is raised from the else branches.
        if (!spiritModeExists()) if (recoveryExists()) {
            var ks: ByteArray? = ByteArray(32).also { random.nextBytes(it) }
            try {
                keystore.generate(SpiritKeystore.Purpose.SpiritMode)
                val wrapped = keystore.wrap(SpiritKeystore.Purpose.SpiritMode, ks!!)
                // The ks copy is sealed to the recovery public key under AAD_ENV_KS, next to its
                // Keystore-wrapped form.
                val env = envelope(ks, AAD_ENV_KS)
                Trace.write(modeFile, modeBytes(epoch, pinKey, wrapped, env))
            } finally {
                // ks is zero-filled in the finally block whether or not wrapping or writing
                // succeeded.
                ks?.fill(0, 0, 32)
                ks = null
            }
        } else error("recovery identity required before Spirit Mode (design 2.3)") else error(
            "spirit mode keys exist"
        )
    }

    companion object {
        /**
         * Each AAD ties a sealed value to one record or layer, so a ciphertext moved to another
         * slot fails to open.
         */
        @JvmField val AAD_MODE: ByteArray = "spirit-mode.v1 record".toByteArray()
        @JvmField val AAD_VAULT: ByteArray = "spirit-vault-record-v1".toByteArray()
        @JvmField val AAD_REC_FILE: ByteArray = "spirit-recovery.v1 record".toByteArray()
        @JvmField val AAD_REC_OUTER: ByteArray = "spirit-recovery.v1 pin-factor".toByteArray()
        @JvmField val AAD_REC_INNER: ByteArray = "spirit-recovery.v1 backup-kek".toByteArray()
        @JvmField val AAD_ENV_KS: ByteArray = "spirit-recovery.v1 ks".toByteArray()
        @JvmField val AAD_ENV_VAULT: ByteArray = "spirit-recovery.v1 vault".toByteArray()
        @JvmField val AAD_REPLACE: ByteArray = "spirit-recovery.v1 replace-marker".toByteArray()
        @JvmField val AAD_CHAT: ByteArray = "spirit-mode.v1 chat-key".toByteArray()

        /** Builds the mode record: version, epoch, then the framed fields sealed under [pinKey]. */
        fun modeBytes(epoch: Int, pinKey: ByteArray, wrapped: ByteArray, env: ByteArray): ByteArray {
            // The header is written in clear so readMode can recover the epoch, and the same bytes
            // are bound into the AAD.
            val header = byteArrayOf(1) + ByteBuffer.allocate(4).putInt(epoch).array()
            val aad = AAD_MODE + byteArrayOf(1) + ByteBuffer.allocate(4).putInt(epoch).array()
            val out = ByteArrayOutputStream()
            for (field in arrayOf(wrapped, env)) {
                require(field.size <= 65535) { "field too long" }
                out.write(field.size ushr 8)
                out.write(field.size and 0xff)
                out.write(field)
            }
            return header + RawKeyAead.seal(pinKey, aad, out.toByteArray())
        }

        /**
         * Every failure to open becomes a SpiritRecordException, so callers cannot tell which
         * check failed.
         */
        fun openEnvelope(priv: ByteArray, env: ByteArray, aad: ByteArray): ByteArray {
            try {
                return open(priv, SPIRIT_ENV_INFO, aad, env)
            } catch (_: Exception) {
                throw SpiritRecordException()
            }
        }

        /** Reverses [wrapRecoveryPrivate]: the pin layer first, then the backup layer. */
        fun unwrapRecoveryPrivate(pub: ByteArray, sealed: ByteArray, pinKey: ByteArray, backupKey: ByteArray): ByteArray {
            // pinKey removes the outer layer and backupKey removes the inner one. Both AADs append
            // pub, so a wrapped key paired with a different public key fails to open.
            val backupLayer = RawKeyAead.open(pinKey, AAD_REC_OUTER + pub, sealed)
            val priv = RawKeyAead.open(backupKey, AAD_REC_INNER + pub, backupLayer)
            if (priv.size != 32) {
                priv.fill(0)
                throw SpiritRecordException()
            }
            return priv
        }

        /**
         * Seals the recovery private key under [backupKey], then that result under [pinKey];
         * both layers are bound to the recovery public key.
         */
        fun wrapRecoveryPrivate(pub: ByteArray, priv: ByteArray, pinKey: ByteArray, backupKey: ByteArray): ByteArray {
            // Recovering priv needs both keys, with the backupKey seal on the inside and the
            // pinKey seal on the outside.
            val inner = RawKeyAead.seal(backupKey, AAD_REC_INNER + pub, priv)
            return RawKeyAead.seal(pinKey, AAD_REC_OUTER + pub, inner)
        }
    }
}

/**
 * The info string shared by envelope and openEnvelope; both sides must use the same value for an
 * envelope to open.
 */
private const val SPIRIT_ENV_INFO = "spirit-recovery-v1"

/*
 * Seals device-only byte records with AES-GCM under a key from LocalKeyManager, and throttles
 * guesses of a local secret with a failure count kept in a file. seal writes the IV followed by
 * the ciphertext and tag, and open splits that same layout back apart, so both sides must pass the
 * same aad. Every PinGuard method is synchronized and rereads the file, so the count survives
 * restarts. Callers call beginAttempt before checking a secret and succeeded after a match, which
 * clears the count.
 */
package app.relay.storage

import android.content.Context
import app.spirit.identity.WalletBook
import java.io.File
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore AES-GCM seal for device-only records. Every caller picks the
 * [aad] (a domain separator) and the [data]; [seal] returns the 12-byte IV
 * followed by the ciphertext and GCM tag.
 */
class DeviceSeal(private val keys: LocalKeyManager) {

    /**
     * Each init makes the cipher pick a fresh random IV, so sealing the same data twice gives
     * different bytes. The fixed device-seal prefix goes before the caller's aad, so a record
     * opens only with that same prefix and aad.
     */
    fun seal(aad: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, keys.keystoreKey())
        cipher.updateAAD(LocalKeyManager.AAD_DEVICE_SEAL + aad)
        val iv = cipher.iv // 12 bytes
        val ciphertext = cipher.doFinal(data) // ciphertext || 16-byte GCM tag
        return iv + ciphertext
    }

    /**
     * Every failure, including a wrong aad or altered bytes that fail the tag check, surfaces as
     * the same SpiritRecordException with no cause, so callers cannot tell the reasons apart.
     */
    fun open(aad: ByteArray, sealed: ByteArray): ByteArray {
        // Shorter than IV plus tag cannot be a sealed record.
        if (sealed.size < GCM_IV_BYTES + GCM_TAG_BITS / 8) throw SpiritRecordException()
        return try {
            val cipher = Cipher.getInstance(AES_GCM)
            // The IV is read in place from the first 12 bytes; the remaining bytes, ciphertext
            // plus tag, go to doFinal.
            val spec = GCMParameterSpec(GCM_TAG_BITS, sealed, 0, GCM_IV_BYTES)
            cipher.init(Cipher.DECRYPT_MODE, keys.keystoreKey(), spec)
            cipher.updateAAD(LocalKeyManager.AAD_DEVICE_SEAL + aad)
            cipher.doFinal(sealed, GCM_IV_BYTES, sealed.size - GCM_IV_BYTES)
        } catch (e: GeneralSecurityException) {
            throw SpiritRecordException()
        }
    }

    companion object {
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
    }
}

/**
 * Backoff and optional panic wipe against local-secret guessing. State sits in a
 * small file in no-backup storage. Five free tries, then waits of 30s, 1m, 5m,
 * 15m and an hour. Optionally wipes after ten failures.
 */
class PinGuard(val file: Any, val kind: Int) {

    /**
     * Each domain gets its own file, so separate secrets keep separate counts.
     */
    constructor(context: Context, domain: String) : this(File(
        context.noBackupFilesDir,
        if (domain.isEmpty()) "pin.guard" else "pin.guard.$domain",
    ), 0)

    private val stateFile: File get() = file as File

    /** @return ms to wait, or 0 if an attempt is allowed now; an allowed attempt is counted as a failure */
    @Synchronized
    fun beginAttempt(now: Long): Long {
        val state = read()
        // Example: with 5 failures, the last at 1000 and now at 11000, the lockout is 30000, so
        // the wait is 1000 + 30000 - 11000 = 20000 ms.
        val lock = lockoutMs(state.failures)
        val wait = when {
            lock == 0L -> 0L
            // Clock is behind the last failure: wait the full lockout.
            now < state.lastFailure -> lock
            else -> ((state.lastFailure + lock) - now).coerceAtLeast(0L)
        }
        if (wait > 0) return wait
        // The try is counted as a failure before the secret is checked, so a kill in the middle of
        // a check still costs a try; succeeded then clears it.
        write(state.copy(failures = state.failures + 1, lastFailure = now))
        return 0
    }

    @Synchronized
    fun succeeded() {
        val state = read()
        write(state.copy(failures = 0, lastFailure = 0L))
    }

    /** True when the configured panic wipe has been earned. */
    @Synchronized
    fun mustWipe(): Boolean {
        val state = read()
        // This only reports; it deletes nothing.
        return state.wipeEnabled && state.failures >= WIPE_THRESHOLD
    }

    @Synchronized
    fun setWipeEnabled(enabled: Boolean) {
        write(read().copy(wipeEnabled = enabled))
    }

    @Synchronized
    fun status(now: Long): Status {
        val state = read()
        val lock = lockoutMs(state.failures)
        val remaining = when {
            lock == 0L -> 0L
            // Uses the same rule as beginAttempt but only reads, and never counts a try.
            now < state.lastFailure -> lock
            else -> ((state.lastFailure + lock) - now).takeIf { it >= 0 } ?: 0L
        }
        return Status(state.failures, remaining, state.wipeEnabled)
    }

    @Synchronized
    fun reset() {
        // After deletion, the next read gives defaults: zero failures and wipe enabled.
        stateFile.delete()
    }

    // Wallet-book role (PinGuard(database, 28)): the wallet's vouchers and ops kept in the
    // SecureDatabase held as file, in the shapes WalletEngine works with.
    fun vouchers(): List<WalletBook.Held> = (file as SecureDatabase).vouchers()
        .map { WalletBook.Held(it.token, it.keyId, it.cls, it.period, it.value, it.addedAt) }

    fun ops(): List<WalletBook.Op> = (file as SecureDatabase).walletOps()
        .map { WalletBook.Op(it.id, it.kind, it.state, it.amount, it.secret, it.extra, it.createdAt, it.updatedAt) }

    fun saveOp(op: WalletBook.Op) = (file as SecureDatabase).saveWalletOp(walletOp(op))

    /** Removes the spent tokens, stores the added vouchers and saves the op, in one transaction. */
    fun swap(spent: List<String>, added: List<WalletBook.Held>, op: WalletBook.Op?) =
        (file as SecureDatabase).swapVouchers(
            spent,
            added.mapTo(ArrayList()) { StoredVoucher(it.token, it.keyId, it.cls, it.period, it.value, it.addedAt) },
            op?.let(::walletOp),
        )

    private fun walletOp(op: WalletBook.Op) =
        WalletOp(op.id, op.kind, op.state, op.amount, op.secret, op.extra, op.createdAt, op.updatedAt)

    // Chat-lock role (PinGuard(graph, 25)): the chat PIN's sealed-box pair, read from the graph
    // when asked: the secret only while the chat-lock session is open, the public key from the
    // stored lock. Each call returns a fresh copy the caller may wipe.
    fun secretKey(): ByteArray? = (file as ChatLockPair).chatLockSecret()

    fun publicKey(): ByteArray? = (file as ChatLockPair).chatLockPublic()

    /** What the chat-lock role reads from its graph. */
    interface ChatLockPair {
        fun chatLockSecret(): ByteArray?
        fun chatLockPublic(): ByteArray?
    }

    data class Status(val failures: Int, val waitMs: Long, val wipeEnabled: Boolean)

    /**
     * These defaults apply when no file exists, so the wipe starts enabled.
     */
    private data class Saved(val failures: Int = 0, val lastFailure: Long = 0L, val wipeEnabled: Boolean = true)

    private fun read(): Saved {
        if (!stateFile.exists()) return Saved()
        // Unreadable state counts as one failure short of the wipe.
        return runCatching {
            val parts = stateFile.readText().trim().split(";")
            // A bad format yields nine failures and a last failure of now. The next attempt then
            // waits an hour, and one more counted try reaches the wipe threshold.
            if (parts.size != 4 || parts[0] != "v1") {
                return Saved(WIPE_THRESHOLD - 1, System.currentTimeMillis(), wipeEnabled = true)
            }
            Saved(
                parts[1].toIntOrNull() ?: (WIPE_THRESHOLD - 1),
                parts[2].toLongOrNull() ?: System.currentTimeMillis(),
                parts[3] != "0",
            )
        }.getOrElse {
            Saved(WIPE_THRESHOLD - 1, System.currentTimeMillis(), wipeEnabled = true)
        }
    }

    private fun write(state: Saved) {
        // The text is written to a sibling temp file and then renamed over the real one, so a
        // partly written file never takes its name. A failed rename makes check throw
        // IllegalStateException.
        val temp = File(stateFile.parentFile, stateFile.name + ".tmp")
        temp.writeText("v1;${state.failures};${state.lastFailure};${if (state.wipeEnabled) 1 else 0}")
        check(temp.renameTo(stateFile)) { "could not store PIN guard" }
    }

    companion object {
        private const val FREE_TRIES = 5
        private const val WIPE_THRESHOLD = 10
        private const val MINUTE = 60L * 1000L
        private const val HOUR = 60L * MINUTE

        /**
         * Below five failures there is no wait; five waits 30s, six 1m, seven 5m, eight 15m, and
         * nine or more an hour.
         */
        private fun lockoutMs(failures: Int): Long = when {
            failures < FREE_TRIES -> 0L
            failures == FREE_TRIES -> 30L * 1000L
            failures == FREE_TRIES + 1 -> MINUTE
            failures == FREE_TRIES + 2 -> 5 * MINUTE
            failures == FREE_TRIES + 3 -> 15 * MINUTE
            else -> HOUR
        }
    }
}

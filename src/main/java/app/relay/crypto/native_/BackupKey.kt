/*
 * Wraps a native backup-key object that is held by a Long handle, and sends every method through
 * callWithHandle. That method raises a shared call counter so the handle stays alive for the
 * length of a call. The counter starts at 1 to stand for the owner. destroy or close removes that
 * share, and whichever decrement reaches zero runs the registered cleanable. New instances come
 * only from the companion functions derive and restoreWrapped, which check the call status before
 * lifting the returned handle. Strings and byte arrays cross the boundary through the FfiConverter
 * lower and lift helpers.
 */
package app.relay.crypto.native_

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import app.relay.crypto.native_.Relay_cryptoKt.uniffiCheckCallStatus

/**
 * The backup key: seal/open and wrapped export/restore, backed by an opaque FFI handle.
 */
public open class BackupKey: Disposable, AutoCloseable, BackupKeyInterface 
{

    // Registers this wrapper and its handle with UniffiLib.INSTANCE.`getCLEANER$crypto_native`(). The returned cleanable is what
    // destroy and callWithHandle invoke once the counter reaches zero.
    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.INSTANCE.`getCLEANER$crypto_native`().register(this, UniffiCleanAction(handle))
    }

    // A zero handle with no cleanable gives an object that owns nothing: uniffiCloneHandle throws
    // on it, and UniffiCleanAction skips it.
    public constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    public val handle: Long
    public val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // One count belongs to the owner, and each call in flight adds one. With two concurrent calls
    // the count is 3, so it can reach 0 only after destroy has run and both calls have finished.
    private val callCounter: AtomicLong = AtomicLong(1L)

    public val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Any later call does nothing. Calls already inside callWithHandle keep the count above zero,
    // so the clean runs when the last of them returns.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Refuses the NoHandle object. Otherwise it returns the Long from the native clone function
    // after checking the status with the null error handler.
    public fun `uniffiCloneHandle`(): Long {
        if (this.handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_clone_backupkey(
            handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        return cloned
    }

    // Lowers newPassphrase to bytes and lifts the native result as a String. The status is checked
    // with CryptoException.ErrorHandler before the value is returned.
    @Throws(CryptoException::class)
    public override fun `exportWrapped`(`newPassphrase`: ByteArray): String {
            return FfiConverterString.INSTANCE.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_backupkey_export_wrapped(
        it,
        FfiConverterByteArray.INSTANCE.lower(`newPassphrase`), status)
    uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
    value
    }
    )
    }
    
    // Takes no arguments and, like writeSecret, checks its status with the null error handler
    // rather than CryptoException.ErrorHandler.
    @Throws(CryptoException::class)
    public override fun `locator`(): String {
            return FfiConverterString.INSTANCE.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_backupkey_locator(
        it, status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
    value
    }
    )
    }
    
    // open and seal share one shape: a single byte array is lowered in and a byte array is lifted
    // out, with CryptoException.ErrorHandler checking the status.
    @Throws(CryptoException::class)
    public override fun `open`(`enveloped`: ByteArray): ByteArray {
            return FfiConverterByteArray.INSTANCE.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_backupkey_open(
        it,
        FfiConverterByteArray.INSTANCE.lower(`enveloped`), status)
    uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
    value
    }
    )
    }
    
    @Throws(CryptoException::class)
    public override fun `seal`(`plaintext`: ByteArray): ByteArray {
            return FfiConverterByteArray.INSTANCE.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_backupkey_seal(
        it,
        FfiConverterByteArray.INSTANCE.lower(`plaintext`), status)
    uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
    value
    }
    )
    }
    
    public override fun `writeSecret`(): String {
            return FfiConverterString.INSTANCE.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_backupkey_write_secret(
        it, status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
    value
    }
    )
    }
    

    
    public companion object {
        /**
         * Builds a new key natively from the passphrase and salt. The status is checked before the
         * raw handle is lifted into a BackupKey.
         */
        @Throws(CryptoException::class)
        public fun `derive`(`passphrase`: String,`salt`: ByteArray): BackupKey {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_backupkey_derive(
                FfiConverterString.INSTANCE.lower(`passphrase`),
                FfiConverterByteArray.INSTANCE.lower(`salt`), status)
            uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            return FfiConverterTypeBackupKey.INSTANCE.lift(handle)
    }
        
    /**
     * Restores a key from the wrapped string and passphrase bytes, checking the status with
     * CryptoException.ErrorHandler before the handle is lifted.
     */
    @Throws(CryptoException::class)
    public fun `restoreWrapped`(`wrapped`: String,`passphrase`: ByteArray): BackupKey {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_backupkey_restore_wrapped(
                FfiConverterString.INSTANCE.lower(`wrapped`),
                FfiConverterByteArray.INSTANCE.lower(`passphrase`), status)
            uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            return FfiConverterTypeBackupKey.INSTANCE.lift(handle)
    }
        
    }
    

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means destroy has already run and the handle may be freed, so the call
            // is refused. Long.MAX_VALUE is also refused so that c + 1 cannot wrap around.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Passes the value from uniffiCloneHandle to block rather than handle itself. If
            // cloning or block throws, the finally block still undoes the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Runs when cleanable.clean is called, freeing the native object behind this handle and
    // checking the status with the null error handler.
    internal class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_relay_crypto_fn_free_backupkey(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        }
    }
}

/*
 * One blind-signature request for a ticket: the blinded message goes to the server, and the
 * server's blind signature is finalized into the ticket. Its state can be exported and resumed.
 * The object is a Long handle in the native library; the lifetime logic is BackupKey's.
 */
package app.relay.crypto.native_

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class TicketBlinding: Disposable, AutoCloseable, TicketBlindingInterface
{

    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.INSTANCE.`getCLEANER$crypto_native`().register(this, UniffiCleanAction(handle))
    }

    public constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    // Starts a blinding of input for the server key spki.
    public constructor(`spki`: ByteArray, `input`: ByteArray) :
        this(UniffiWithHandle.INSTANCE, kotlin.run {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_ticketblinding_new(
                FfiConverterByteArray.INSTANCE.lower(`spki`),
                FfiConverterByteArray.INSTANCE.lower(`input`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            handle
        })

    public val handle: Long
    public val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    private val callCounter: AtomicLong = AtomicLong(1L)

    public val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    @Synchronized
    override fun close() {
        this.destroy()
    }

    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    public fun `uniffiCloneHandle`(): Long {
        if (this.handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_clone_ticketblinding(handle, status)
        Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        return cloned
    }

    public override fun `blindedMessage`(): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_ticketblinding_blinded_message(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    public override fun `exportState`(): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_ticketblinding_export_state(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `finalize`(`blindSignature`: ByteArray): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_ticketblinding_finalize(
                it,
                FfiConverterByteArray.INSTANCE.lower(`blindSignature`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    public companion object {
        // Inverse of exportState.
        @Throws(CryptoException::class)
        public fun `resume`(`state`: ByteArray): TicketBlinding {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_ticketblinding_resume(
                FfiConverterByteArray.INSTANCE.lower(`state`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            return FfiConverterTypeTicketBlinding.INSTANCE.lift(handle)
        }
    }

    // Keeps the object alive for the length of a call and passes the call a fresh handle, which the
    // native side consumes.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        try {
            return block(this.uniffiCloneHandle())
        } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    internal class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_relay_crypto_fn_free_ticketblinding(handle, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        }
    }
}

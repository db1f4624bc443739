/*
 * A session with one peer held by the native library: it encrypts into outbound envelopes,
 * decrypts inbound ones and exports its state so it survives a restart.
 * The object is a Long handle in the native library; the lifetime logic is BackupKey's.
 */
package app.relay.crypto.native_

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class CryptoSession: Disposable, AutoCloseable, CryptoSessionInterface
{

    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.INSTANCE.`getCLEANER$crypto_native`().register(this, UniffiCleanAction(handle))
    }

    public constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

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
        val cloned = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_clone_cryptosession(handle, status)
        Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        return cloned
    }

    @Throws(CryptoException::class)
    public override fun `encrypt`(`plaintext`: ByteArray): OutboundEnvelope {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptosession_encrypt(
                it,
                FfiConverterByteArray.INSTANCE.lower(`plaintext`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterTypeOutboundEnvelope.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `decrypt`(`envelope`: InboundEnvelope): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptosession_decrypt(
                it,
                FfiConverterTypeInboundEnvelope.INSTANCE.lower(`envelope`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `exportState`(`localKey`: ByteArray): String {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptosession_export_state(
                it,
                FfiConverterByteArray.INSTANCE.lower(`localKey`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterString.INSTANCE.lift(value)
    }

    public companion object {
        // Inverse of exportState; a wrong key or damaged pickle fails with StateUnreadable.
        @Throws(CryptoException::class)
        public fun `restore`(`pickle`: String, `key`: ByteArray): CryptoSession {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_cryptosession_restore(
                FfiConverterString.INSTANCE.lower(`pickle`),
                FfiConverterByteArray.INSTANCE.lower(`key`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            return FfiConverterTypeCryptoSession.INSTANCE.lift(handle)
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
            UniffiLib.INSTANCE.uniffi_relay_crypto_fn_free_cryptosession(handle, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        }
    }
}

/*
 * An account's identity and prekeys held by the native library: it publishes prekey bundles,
 * starts and accepts sessions, signs identity requests and exports its state as an ASCII pickle.
 * The object is a Long handle in the native library; the lifetime logic is BackupKey's.
 */
package app.relay.crypto.native_

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class CryptoAccount: Disposable, AutoCloseable, CryptoAccountInterface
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
        val cloned = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_clone_cryptoaccount(handle, status)
        Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        return cloned
    }

    public override fun `publicIdentity`(): PublicIdentity {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptoaccount_public_identity(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
            value
        }
        return FfiConverterTypePublicIdentity.INSTANCE.lift(value)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(CryptoException::class)
    public override fun `publishPrekeys_WZ4Q5Ns`(`count`: Int): List<PreKeyBundle> {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptoaccount_publish_prekeys(
                it,
                `count`, status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterSequenceTypePreKeyBundle.INSTANCE.lift(value) as List<PreKeyBundle>
    }

    @Throws(CryptoException::class)
    public override fun `rotateFallbackPrekey`(): PreKeyBundle {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptoaccount_rotate_fallback_prekey(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterTypePreKeyBundle.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `startSession`(`bundle`: PreKeyBundle, `theirSessionId`: String): CryptoSession {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptoaccount_start_session(
                it,
                FfiConverterTypePreKeyBundle.INSTANCE.lower(`bundle`),
                FfiConverterString.INSTANCE.lower(`theirSessionId`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterTypeCryptoSession.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `acceptSession`(`envelope`: InboundEnvelope, `theirSessionId`: String): AcceptedSession {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptoaccount_accept_session(
                it,
                FfiConverterTypeInboundEnvelope.INSTANCE.lower(`envelope`),
                FfiConverterString.INSTANCE.lower(`theirSessionId`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterTypeAcceptedSession.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `signIdentityRequest`(`body`: ByteArray): String {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptoaccount_sign_identity_request(
                it,
                FfiConverterByteArray.INSTANCE.lower(`body`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterString.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `exportState`(`localKey`: ByteArray): String {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_cryptoaccount_export_state(
                it,
                FfiConverterByteArray.INSTANCE.lower(`localKey`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterString.INSTANCE.lift(value)
    }

    public companion object {
        // Makes a new identity with an empty prekey pool.
        @Throws(CryptoException::class)
        public fun `generate`(): CryptoAccount {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_cryptoaccount_generate(status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            return FfiConverterTypeCryptoAccount.INSTANCE.lift(handle)
        }

        // Inverse of exportState; a wrong key or damaged pickle fails with StateUnreadable.
        @Throws(CryptoException::class)
        public fun `restore`(`pickle`: String, `key`: ByteArray): CryptoAccount {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_cryptoaccount_restore(
                FfiConverterString.INSTANCE.lower(`pickle`),
                FfiConverterByteArray.INSTANCE.lower(`key`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            return FfiConverterTypeCryptoAccount.INSTANCE.lift(handle)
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
            UniffiLib.INSTANCE.uniffi_relay_crypto_fn_free_cryptoaccount(handle, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        }
    }
}

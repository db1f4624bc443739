/*
 * Encrypts one attachment as a stream: the blob is the header, every push output and the tail
 * that finish returns with the digest and the blob length. key is the random file key.
 * The object is a Long handle in the native library; the lifetime logic is BackupKey's.
 */
package app.relay.crypto.native_

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class AttachmentEncryptor: Disposable, AutoCloseable, AttachmentEncryptorInterface
{

    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.INSTANCE.`getCLEANER$crypto_native`().register(this, UniffiCleanAction(handle))
    }

    public constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    // Starts an attachment of plaintextLength bytes.
    public constructor(`plaintextLength`: ULong) :
        this(UniffiWithHandle.INSTANCE, kotlin.run {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_attachmentencryptor_new(
                FfiConverterULong.INSTANCE.lower_VKZWuLQ(`plaintextLength`.toLong()), status)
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
        val cloned = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_clone_attachmentencryptor(handle, status)
        Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        return cloned
    }

    @Throws(CryptoException::class)
    public override fun `push`(`plaintext`: ByteArray): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_attachmentencryptor_push(
                it,
                FfiConverterByteArray.INSTANCE.lower(`plaintext`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `finish`(): AttachmentSealed {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_attachmentencryptor_finish(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterTypeAttachmentSealed.INSTANCE.lift(value)
    }

    public override fun `key`(): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_attachmentencryptor_key(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    public override fun `header`(): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_attachmentencryptor_header(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    public companion object {}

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
            UniffiLib.INSTANCE.uniffi_relay_crypto_fn_free_attachmentencryptor(handle, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        }
    }
}

/*
 * Decrypts one downloaded attachment blob as a stream; finish checks the length and the digest.
 * The object is a Long handle in the native library; the lifetime logic is BackupKey's.
 */
package app.relay.crypto.native_

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class AttachmentDecryptor: Disposable, AutoCloseable, AttachmentDecryptorInterface
{

    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.INSTANCE.`getCLEANER$crypto_native`().register(this, UniffiCleanAction(handle))
    }

    public constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    // Starts decrypting a blob of blobLength bytes whose SHA-256 is digest.
    public constructor(`fileKey`: ByteArray, `digest`: ByteArray, `blobLength`: ULong) :
        this(UniffiWithHandle.INSTANCE, kotlin.run {
            val status = UniffiRustCallStatus()
            val handle = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_constructor_attachmentdecryptor_new(
                FfiConverterByteArray.INSTANCE.lower(`fileKey`),
                FfiConverterByteArray.INSTANCE.lower(`digest`),
                FfiConverterULong.INSTANCE.lower_VKZWuLQ(`blobLength`.toLong()), status)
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
        val cloned = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_clone_attachmentdecryptor(handle, status)
        Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        return cloned
    }

    @Throws(CryptoException::class)
    public override fun `push`(`encrypted`: ByteArray): ByteArray {
        val value = callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_attachmentdecryptor_push(
                it,
                FfiConverterByteArray.INSTANCE.lower(`encrypted`), status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
            value
        }
        return FfiConverterByteArray.INSTANCE.lift(value)
    }

    @Throws(CryptoException::class)
    public override fun `finish`() {
        callWithHandle {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_relay_crypto_fn_method_attachmentdecryptor_finish(
                it, status)
            Relay_cryptoKt.uniffiCheckCallStatus(CryptoException.ErrorHandler, status)
        }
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
            UniffiLib.INSTANCE.uniffi_relay_crypto_fn_free_attachmentdecryptor(handle, status)
            Relay_cryptoKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status)
        }
    }
}

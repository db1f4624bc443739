/*
 * The library's declared errors. Each variant stands for one 4-byte tag of the error buffer
 * (FfiConverterTypeCryptoError) and carries no payload; ErrorHandler lifts a failed call's buffer
 * into the matching variant.
 */
package app.relay.crypto.native_

public sealed class CryptoException : kotlin.Exception() {
    public class InvalidInput : CryptoException()
    public class MessageTooLarge : CryptoException()
    public class BadSignature : CryptoException()
    public class IdentityMismatch : CryptoException()
    public class SessionSetupFailed : CryptoException()
    public class EncryptionFailed : CryptoException()
    public class DecryptionFailed : CryptoException()
    public class EnvelopeMismatch : CryptoException()
    public class StateUnreadable : CryptoException()

    override val message: String
        get() = javaClass.simpleName

    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CryptoException> {
        override fun lift(errorBuf: RustBuffer.ByValue): CryptoException =
            FfiConverterTypeCryptoError.INSTANCE.lift(errorBuf)
    }
}

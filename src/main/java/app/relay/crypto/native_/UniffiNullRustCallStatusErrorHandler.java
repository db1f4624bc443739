/*
 * Turns a CALL_ERROR status into a generic InternalException, freeing the error buffer first so
 * its native memory is released though its contents are ignored.
 */
package app.relay.crypto.native_;

/**
 * Rust call status error handler for calls that do not map CALL_ERROR to a
 * foreign error object.
 */
public final class UniffiNullRustCallStatusErrorHandler implements UniffiRustCallStatusErrorHandler<InternalException> {
    public static final UniffiNullRustCallStatusErrorHandler INSTANCE = new UniffiNullRustCallStatusErrorHandler();

    private UniffiNullRustCallStatusErrorHandler() {
    }

    @Override
    public InternalException lift(RustBuffer.ByValue errorBuf) {
        // getClass() throws NullPointerException on a null buffer before any freeing.
        errorBuf.getClass();

        RustBuffer.Companion.free$crypto_native(errorBuf);
        return new InternalException("Unexpected CALL_ERROR");
    }
}

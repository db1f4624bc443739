/*
 * Type parameter E lets each implementation choose its exception type, such as InternalException.
 */
package app.relay.crypto.native_;

/**
 * Converts a Rust call status error buffer into the foreign error exception
 * used by generated wrappers.
 */
public interface UniffiRustCallStatusErrorHandler<E> {
    E lift(RustBuffer.ByValue errorBuf);
}

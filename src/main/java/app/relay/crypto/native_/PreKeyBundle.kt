/*
 * A prekey bundle as it crosses the native boundary: identity keys, a one-time (or fallback) key
 * and the identity key's signature over it.
 */
package app.relay.crypto.native_

public data class PreKeyBundle (
    public var `ed25519`: String,
    public var `curve25519`: String,
    public var `oneTimeKey`: String,
    public var `isFallback`: Boolean,
    public var `signature`: String
) {
    public companion object
}

/*
 * An account's public identity as it crosses the native boundary: both identity keys and the
 * fingerprint derived from them.
 */
package app.relay.crypto.native_

public data class PublicIdentity (
    public var `ed25519`: String,
    public var `curve25519`: String,
    public var `fingerprint`: String
) {
    public companion object
}

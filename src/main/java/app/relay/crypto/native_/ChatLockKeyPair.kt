/*
 * Carries a secret key, a public key and a key id, each held as a byte array.
 */
package app.relay.crypto.native_

public data class ChatLockKeyPair (
    public var `secretKey`: ByteArray,
    public var `publicKey`: ByteArray,
    public var `keyId`: ByteArray
) {
    public companion object
}

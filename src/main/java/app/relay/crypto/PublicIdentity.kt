/*
 * Holds ed25519 and curve25519 key strings alongside a fingerprint string.
 */
package app.relay.crypto

data class PublicIdentity(
    val ed25519: String,
    val curve25519: String,
    val fingerprint: String,
)

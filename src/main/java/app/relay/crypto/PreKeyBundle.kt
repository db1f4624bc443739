package app.relay.crypto

/** A prekey bundle: identity keys, a one-time (or fallback) key, and a signature. */
data class PreKeyBundle(
    val ed25519: String,
    val curve25519: String,
    val oneTimeKey: String,
    val isFallback: Boolean,
    val signature: String,
)

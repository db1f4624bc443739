package app.spirit.identity

import app.relay.crypto.PreKeyBundle
import app.relay.network.OutboundMailbox

/**
 * A directory lookup's answer, checked by IdentityClient.lookup: the normalised name, its identity
 * keys, one prekey bundle for those keys and the intro mailbox a contact request is written to.
 */
class DirectoryEntry(
    val username: String,
    val ed25519: String,
    val curve25519: String,
    val bundle: PreKeyBundle,
    val introMailbox: OutboundMailbox,
)

/*
 * One contact as the contact exchange sees it: the local id that names its session, the username
 * and identity keys, the session, the mailbox the contact writes to us and, once the contact has
 * accepted, the mailbox we write to. toString prints only the username.
 */
package app.spirit.identity

import app.relay.crypto.SessionHandle
import app.relay.network.InboundMailbox
import app.relay.network.OutboundMailbox

class Contact(
    val localId: String,
    val username: String,
    val ed25519: String,
    val curve25519: String,
    val session: SessionHandle,
    val inbound: InboundMailbox,
    /** Null until the contact's accept names its mailbox; receiving that accept sets it. */
    var outbound: OutboundMailbox?,
) {
    override fun toString(): String = "Contact(@$username)"
}

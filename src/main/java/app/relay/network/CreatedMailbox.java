/*
 * Immutable pair of a new inbound mailbox and the capability held as writeForContact.
 */
package app.relay.network;

public final class CreatedMailbox {
    public final InboundMailbox inbound;
    public final ReadCapability writeForContact;

    public CreatedMailbox(InboundMailbox inbound, ReadCapability writeForContact) {
        this.inbound = inbound;
        this.writeForContact = writeForContact;
    }
}

/*
 * Immutable holder of a mailbox id and its write capability, whose toString prints neither.
 */
package app.relay.network;

public final class OutboundMailbox {
    public final MailboxId id;
    public final ReadCapability write;

    public OutboundMailbox(MailboxId id, ReadCapability write) {
        this.id = id;
        this.write = write;
    }

    @Override
    public String toString() {
        return "OutboundMailbox(redacted)";
    }
}

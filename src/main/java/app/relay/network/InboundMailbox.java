/*
 * Immutable holder of a mailbox id with its read and admin capabilities.
 */
package app.relay.network;

public final class InboundMailbox {
    public final MailboxId id;
    public final ReadCapability read;
    public final ReadCapability admin;

    public InboundMailbox(MailboxId id, ReadCapability read, ReadCapability admin) {
        this.id = id;
        this.read = read;
        this.admin = admin;
    }

    /**
     * Prints no field values, so logging a mailbox never shows its id or capabilities.
     */
    @Override
    public String toString() {
        return "InboundMailbox(redacted)";
    }
}

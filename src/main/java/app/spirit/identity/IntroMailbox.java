/*
 * One class for two shapes of mailbox data, chosen by which constructor runs. id and write are
 * typed Object, so readers must check classId before casting.
 */
package app.spirit.identity;

import app.relay.network.MailboxId;
import app.relay.network.ReadCapability;

/**
 * Holds one of two kinds, told apart by {@link #classId}: 0 for an intro
 * mailbox (id and read capability), 1 for a mailbox reference (string id and
 * write capability).
 */
public final class IntroMailbox {
    /**
     * Set only by the constructors: 0 with a MailboxId and a ReadCapability, 1 with two strings.
     */
    public final byte classId;
    public final Object id;
    public final Object write;

    @Override
    public final String toString() {
        // Any classId other than 0 prints as a mailbox reference, and neither branch shows id or
        // write.
        switch (classId) {
            case 0:
                return "IntroMailbox(redacted)";
            default:
                return "MailboxRef(redacted)";
        }
    }

    public IntroMailbox(String id, String write) {
        classId = 1;
        this.id = id;
        this.write = write;
    }

    public IntroMailbox(MailboxId id, ReadCapability write) {
        classId = 0;
        this.id = id;
        this.write = write;
    }
}

/*
 * Holds a contact request. encode writes the mailbox as a nested id and writeToken object and
 * keeps a null directory invite as an entry rather than dropping it.
 */
package app.spirit.identity;

/**
 * A contact request: the sender, the mailbox to reply through and an
 * optional directory invite.
 */
public final class ContactMessage$Request extends ContactMessage {
    public final String from;

    public final IntroMailbox replyMailbox;

    public final String directoryInvite;

    public ContactMessage$Request(String from, IntroMailbox replyMailbox, String directoryInvite) {
        this.from = from; this.replyMailbox = replyMailbox; this.directoryInvite = directoryInvite;
    }
}

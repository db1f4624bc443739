/*
 * Holds a contact acceptance: the sender and the mailbox to reply through, which encode writes as
 * a nested id and writeToken object.
 */
package app.spirit.identity;

/**
 * A contact accept, carrying the mailbox the request's author replies through.
 */
public final class ContactMessage$Accept extends ContactMessage {
    public final String from;
    /** The mailbox the request's author replies through. */
    public final IntroMailbox replyMailbox;
    public ContactMessage$Accept(String from, IntroMailbox replyMailbox) {
        this.from = from; this.replyMailbox = replyMailbox;
    }
}

/*
 * Holds the delete of one message by target; encode keeps a null target as an entry rather than
 * dropping it.
 */
package app.spirit.identity;

/**
 * Deletes one of the sender's own messages; [target] may be null.
 */
public final class ContactMessage$Delete extends ContactMessage {
    public final String target;
    public ContactMessage$Delete(String target) { this.target = target; }
}

/*
 * Common base for call signals, so callers can read any signal's call id the same way.
 */
package app.spirit.identity;

public abstract class ContactMessage$Call extends ContactMessage {
    /** The id shared by every signal of one call. */
    public abstract String getCallId();
}

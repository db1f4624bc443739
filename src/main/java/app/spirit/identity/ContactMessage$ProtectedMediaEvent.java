/*
 * Holds a breach report about a protected media item. encode adds fixed event, reason and observed
 * strings and writes this object's reason only as "why".
 */
package app.spirit.identity;

public final class ContactMessage$ProtectedMediaEvent extends ContactMessage {
    public final String id;
    public final String target;

    public final int allowed;

    /** The breach reason, or null. */
    public final ProtectedBreachReason reason;

    public ContactMessage$ProtectedMediaEvent(String id, String target, int allowed, ProtectedBreachReason reason) {
        this.id = id;
        this.target = target;
        this.allowed = allowed;
        this.reason = reason;
    }
}

/*
 * Holds an unavailable status; encode sends it under the PROTECTED_MEDIA_EVENT type with event
 * "status".
 */
package app.spirit.identity;

/** The peer's answer that a protected media item is unavailable. */
public final class ContactMessage$ProtectedMediaStatus extends ContactMessage {
    public final String id;
    public final String target;
    public ContactMessage$ProtectedMediaStatus(String id, String target) { this.id = id; this.target = target; }
}

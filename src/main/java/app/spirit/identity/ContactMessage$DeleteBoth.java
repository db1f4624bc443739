/*
 * Holds a delete request with its own id and the id of the target message.
 */
package app.spirit.identity;

public final class ContactMessage$DeleteBoth extends ContactMessage {
    public final String id;
    public final String target;
    public ContactMessage$DeleteBoth(String id, String target) { this.id = id; this.target = target; }
}

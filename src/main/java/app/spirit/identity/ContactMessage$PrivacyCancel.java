/*
 * Holds a privacy cancel, carrying only its id.
 */
package app.spirit.identity;

public final class ContactMessage$PrivacyCancel extends ContactMessage {
    public final String id;
    public ContactMessage$PrivacyCancel(String id) { this.id = id; }
}

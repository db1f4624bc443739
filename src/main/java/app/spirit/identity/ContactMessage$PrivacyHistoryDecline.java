/*
 * Holds a refusal of a privacy history request, identified by id.
 */
package app.spirit.identity;

public final class ContactMessage$PrivacyHistoryDecline extends ContactMessage {
    public final String id;
    public ContactMessage$PrivacyHistoryDecline(String id) { this.id = id; }
}

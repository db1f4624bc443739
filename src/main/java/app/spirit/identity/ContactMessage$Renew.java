/*
 * Holds a session renewal, sent as SESSION_RENEW with the sender.
 */
package app.spirit.identity;

public final class ContactMessage$Renew extends ContactMessage {
    public final String from;
    public ContactMessage$Renew(String from) { this.from = from; }
}

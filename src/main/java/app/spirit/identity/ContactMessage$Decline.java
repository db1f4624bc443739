/*
 * Holds a declined contact request, carrying only the sender.
 */
package app.spirit.identity;

public final class ContactMessage$Decline extends ContactMessage { public final String from;
    public ContactMessage$Decline(String from) { this.from = from; } }

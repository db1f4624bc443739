/*
 * Holds a privacy toggle request; encode writes on as the string "on" or "off" under the key
 * "target".
 */
package app.spirit.identity;

/** Asks the peer to turn privacy on or off. */
public final class ContactMessage$PrivacyRequest extends ContactMessage {
    public final String id;
    public final boolean on;
    public ContactMessage$PrivacyRequest(String id, boolean on) { this.id = id; this.on = on; }
}

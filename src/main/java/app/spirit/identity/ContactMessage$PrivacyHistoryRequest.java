/*
 * Holds a privacy history request. The constructor takes before first, then id, which differs from
 * the field order.
 */
package app.spirit.identity;

public final class ContactMessage$PrivacyHistoryRequest extends ContactMessage {
    public final String id;
    public final long before;
    public ContactMessage$PrivacyHistoryRequest(long before, String id) {
        this.id = id; this.before = before;
    }
}

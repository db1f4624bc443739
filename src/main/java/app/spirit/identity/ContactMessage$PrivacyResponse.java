/*
 * Holds the reply to a privacy request. The constructor takes period before accept, and encode
 * writes period unchanged even when null.
 */
package app.spirit.identity;

/** Accept or refuse a peer's privacy request; acceptance names a period. */
public final class ContactMessage$PrivacyResponse extends ContactMessage {
    public final String id;
    public final boolean accept;
    /** period string when accepting. */
    public final String period;
    public ContactMessage$PrivacyResponse(String id, String period, boolean accept) {
        this.id = id; this.accept = accept; this.period = period;
    }
}

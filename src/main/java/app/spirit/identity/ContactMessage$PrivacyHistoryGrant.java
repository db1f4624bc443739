/*
 * Holds a granted privacy history request: its own id and the list of message ids, which encode
 * writes unchanged.
 */
package app.spirit.identity;

import java.util.ArrayList;

public final class ContactMessage$PrivacyHistoryGrant extends ContactMessage {
    public final String id;
    public final ArrayList<String> ids;
    public ContactMessage$PrivacyHistoryGrant(String id, ArrayList<String> ids) {
        this.id = id; this.ids = ids;
    }
}

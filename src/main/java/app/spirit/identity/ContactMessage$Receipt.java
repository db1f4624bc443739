/*
 * Holds a receipt of one kind for a list of numeric message ids.
 */
package app.spirit.identity;

import java.util.List;

public final class ContactMessage$Receipt extends ContactMessage {
    public final ReceiptKind kind;
    public final List<Long> ids;
    public ContactMessage$Receipt(ReceiptKind kind, List<Long> ids) { this.kind = kind; this.ids = ids; }
}

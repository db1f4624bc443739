/*
 * Holds a gallery breach signal. The constructor takes allowed first, then id and item, which
 * differs from the field order.
 */
package app.spirit.identity;

/** A peer's breach signal about one shared gallery item. */
public final class ContactMessage$GalleryEvent extends ContactMessage {
    public final String id;
    public final String item;
    public final int allowed;
    public ContactMessage$GalleryEvent(int allowed, String id, String item) {
        this.id = id; this.item = item; this.allowed = allowed;
    }
}

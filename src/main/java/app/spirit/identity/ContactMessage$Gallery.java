/*
 * Wraps a gallery share; encode nests the share's own wire form.
 */
package app.spirit.identity;

public final class ContactMessage$Gallery extends ContactMessage {
    public final GalleryShare share;
    public ContactMessage$Gallery(GalleryShare share) { this.share = share; }
}

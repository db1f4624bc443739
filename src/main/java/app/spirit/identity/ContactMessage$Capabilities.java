/*
 * Holds what the sender supports. encode writes protectedMedia widened to a long and the two flags
 * as booleans.
 */
package app.spirit.identity;

public final class ContactMessage$Capabilities extends ContactMessage {
    public final int protectedMedia;
    public final boolean spirit;
    public final boolean protectedView;
    public ContactMessage$Capabilities(int protectedMedia, boolean spirit, boolean protectedView) {
        this.protectedMedia = protectedMedia; this.spirit = spirit;
        this.protectedView = protectedView;
    }
}

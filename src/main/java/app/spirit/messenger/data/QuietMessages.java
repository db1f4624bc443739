/*
 * Classifies a contact message as quiet or not by testing its runtime type against a fixed chain
 * of instanceof checks. Most control kinds are quiet outright. Spirit Mode messages are quiet
 * unless their event is one of three asks, held in a static set built when the class loads. Call
 * invites are not quiet, calls are, and any other type falls through to false.
 */
package app.spirit.messenger.data;

import app.spirit.identity.ContactMessage;
import app.spirit.identity.ContactMessage.Call;
import app.spirit.identity.ContactMessage.CallInvite;
import app.spirit.identity.ContactMessage.Capabilities;
import app.spirit.identity.ContactMessage.Delete;
import app.spirit.identity.ContactMessage.DeleteBoth;
import app.spirit.identity.ContactMessage.Gallery;
import app.spirit.identity.ContactMessage.GalleryEvent;
import app.spirit.identity.ContactMessage.Keys;
import app.spirit.identity.ContactMessage.PrivacyCancel;
import app.spirit.identity.ContactMessage.PrivacyHistoryDecline;
import app.spirit.identity.ContactMessage.PrivacyHistoryGrant;
import app.spirit.identity.ContactMessage.PrivacyResponse;
import app.spirit.identity.ContactMessage.ProfilePhoto;
import app.spirit.identity.ContactMessage.ProtectedMediaEvent;
import app.spirit.identity.ContactMessage.ProtectedMediaStatus;
import app.spirit.identity.ContactMessage.Receipt;
import app.spirit.identity.ContactMessage.Renew;
import app.spirit.identity.ContactMessage.SpiritMode;
import app.spirit.identity.SpiritModeEvent;

import java.util.Set;

import kotlin.collections.ArraysKt;

/**
 * Which contact messages are quiet, decided from their kind alone. Unknown
 * kinds and call invites are not quiet.
 */
public abstract class QuietMessages {

    /**
     * The Spirit Mode events that ask the other side for something; these are
     * not quiet.
     */
    public static final Set SPIRIT_MODE_ASKS;

    /**
     * The first matching branch wins. A null message matches no instanceof test and so returns
     * false.
     */
    public static boolean isQuiet(ContactMessage message) {
        if (message instanceof ContactMessage.Receipt) return true;
        else if (message instanceof ContactMessage.PrivacyResponse) return true;
        else if (message instanceof ContactMessage.PrivacyCancel) return true;
        else if (message instanceof ContactMessage.PrivacyHistoryGrant) return true;
        else if (message instanceof ContactMessage.PrivacyHistoryDecline) return true;
        else if (message instanceof ContactMessage.Delete) return true;
        else
            if (message instanceof ContactMessage.DeleteBoth) return true;
            else if (message instanceof ContactMessage.Keys) return true;
            else if (message instanceof ContactMessage.Renew) return true;
            else if (message instanceof ContactMessage.ProfilePhoto) return true;
            else if (message instanceof ContactMessage.ProtectedMediaEvent) return true;
            else if (message instanceof ContactMessage.Capabilities) return true;
            else if (message instanceof ContactMessage.SpiritMode) {
                // For example, an event of REQUEST is in the ask set, so the message is not quiet.
                // Any event outside the set counts as quiet.
                SpiritModeEvent event = ((ContactMessage.SpiritMode) message).event;
                return !SPIRIT_MODE_ASKS.contains(event);
            }
            else if (message instanceof ContactMessage.ProtectedMediaStatus) return true;
            else if (message instanceof ContactMessage.Gallery) return true;
            else if (message instanceof ContactMessage.GalleryEvent) return true;
            else if (message instanceof ContactMessage.CallInvite) return false;
            else {
                // Calls are quiet, and any type not listed above ends here with false.
                return message instanceof ContactMessage.Call;
            }
    }

    static {
        // Built in the static initializer, so the set is filled before isQuiet can first read it.
        SpiritModeEvent[] events = new SpiritModeEvent[3];
        events[0] = SpiritModeEvent.REQUEST;
        events[1] = SpiritModeEvent.DISABLE_REQUEST;
        events[2] = SpiritModeEvent.RESET;
        SPIRIT_MODE_ASKS = ArraysKt.toSet(events);
    }
}

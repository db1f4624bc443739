/*
 * The unavailable value, with a fixed reason in its text. Any two instances are equal and share
 * one constant hash.
 */
package app.spirit.messenger.notify;

public final class PushWakeupProvider$Availability$Unavailable implements PushWakeupProvider$Availability {

    public final boolean equals(Object obj) {
        return this == obj || obj instanceof PushWakeupProvider$Availability$Unavailable;
    }

    public final int hashCode() {
        return 559201227;
    }

    public final String toString() {
        return "Unavailable(reason=Not available in this build.)";
    }
}

/*
 * A singleton value meaning push wakeup is available. Equality goes by type, so any instance
 * equals INSTANCE, and hashCode returns a fixed constant to match that equality.
 */
package app.spirit.messenger.notify;

public final class PushWakeupProvider$Availability$Available implements PushWakeupProvider$Availability {
    public static final PushWakeupProvider$Availability$Available INSTANCE = new PushWakeupProvider$Availability$Available();

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PushWakeupProvider$Availability$Available)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return -1197566752;
    }

    public final String toString() {
        return "Available";
    }
}

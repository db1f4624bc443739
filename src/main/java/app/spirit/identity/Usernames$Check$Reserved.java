/*
 * Singleton result for a well-formed name that appears in the reserved set.
 */
package app.spirit.identity;

import kotlin.ExceptionsKt;

public final class Usernames$Check$Reserved extends ExceptionsKt {
    public static final Usernames$Check$Reserved INSTANCE = new Usernames$Check$Reserved();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality holds for any Reserved instance, and hashCode is a fixed constant to match.
        return other instanceof Usernames$Check$Reserved;
    }

    @Override
    public final int hashCode() {
        return -1901497601;
    }

    @Override
    public final String toString() {
        return "Reserved";
    }
}

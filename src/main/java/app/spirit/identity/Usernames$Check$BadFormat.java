/*
 * Singleton result for a name that breaks the length, character or pattern rules.
 */
package app.spirit.identity;

import kotlin.ExceptionsKt;

public final class Usernames$Check$BadFormat extends ExceptionsKt {
    public static final Usernames$Check$BadFormat INSTANCE = new Usernames$Check$BadFormat();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any BadFormat instance counts as equal, so comparing against INSTANCE works even for
        // another instance.
        return other instanceof Usernames$Check$BadFormat;
    }

    @Override
    public final int hashCode() {
        return 338271077;
    }

    @Override
    public final String toString() {
        return "BadFormat";
    }
}

/*
 * Successful check result holding the lowered name that passed both the pattern and reserved-set
 * tests.
 */
package app.spirit.identity;

import kotlin.ExceptionsKt;

/**
 * The name passed the format and reserved-name checks.
 * @param username the normalised lowercase name.
 */
public final class Usernames$Check$Valid extends ExceptionsKt {
    /**
     * Always lowercase ASCII of 3 to 20 characters when built by check.
     */
    public final String username;

    public Usernames$Check$Valid(String username) {
        this.username = username;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Usernames$Check$Valid)) {
            return false;
        }
        // Two Valid results are equal when their names match as strings. hashCode uses the same
        // string, so the two stay consistent.
        return this.username.equals(((Usernames$Check$Valid) other).username);
    }

    @Override
    public final int hashCode() {
        return this.username.hashCode();
    }

    @Override
    public final String toString() {
        return "Valid(username=" + this.username + ")";
    }
}

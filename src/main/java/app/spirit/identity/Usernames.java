/*
 * Validates a candidate username and either reports the result as one of three check objects or,
 * through normalise, returns the lowercase name or throws. check runs its steps in a fixed order:
 * length, character range, format and then reserved names. normalise simply maps check's outcome
 * onto a return value or an exception.
 */
package app.spirit.identity;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;

/**
 * The client side username rules.
 *
 * The form is: lowercase, begins with a letter, letters/digits/underscore,
 * three to twenty characters, and not one of the reserved names.
 */
public abstract class Usernames {
    public static final Regex FORMAT = new Regex("^[a-z][a-z0-9_]{2,19}$");
    public static final Set RESERVED = ArraysKt.toSet(new String[]{"abuse", "admin", "administrator", "anonymous", "help", "info", "moderator", "official", "postmaster", "privacy", "root", "security", "spirit", "spirit_official", "spirit_support", "spirit_team", "spiritmessenger", "staff", "support", "system", "team", "webmaster"});

    public static Check check(String name) {
        // The raw length is tested before lowering, so a 21-character input fails at once.
        if (name.length() <= 20) {
            // only printable ASCII without spaces is considered at all
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // Any space, control character or non-ASCII character gives BadFormat; "a b" fails
                // on its space.
                if ('!' > c || c >= '\u007f') {
                    return Check.BadFormat.INSTANCE;
                }
            }
            // Only ASCII is left at this point, so Locale.ROOT maps just A–Z to a–z, and "Admin"
            // becomes "admin".
            String lowered = name.toLowerCase(Locale.ROOT);
            // FORMAT needs 3 to 20 characters in total, so "ab" fails here and "Bob_1" passes as
            // "bob_1".
            if (FORMAT.matches(lowered)) {
                // The reserved set is tested on the lowered form, so "ROOT" is refused just like
                // "root".
                if (RESERVED.contains(lowered)) {
                    return Check.Reserved.INSTANCE;
                }
                return new Check.Valid(lowered);
            }
        }
        return Check.BadFormat.INSTANCE;
    }

    public static String normalise(String name) {
        Check result = check(name);
        if (result instanceof Check.Valid) {
            return ((Check.Valid) result).username;
        }
        // Each rejection gets its own exception message, so callers can tell a malformed name from
        // a reserved one.
        if (result.equals(Check.BadFormat.INSTANCE)) {
            throw new InvalidUsernameException("invalid username");
        }
        if (result.equals(Check.Reserved.INSTANCE)) {
            throw new InvalidUsernameException("username is reserved");
        }
        // unreachable: check only returns the three results above
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
        return null;
    }

    /** The outcome of {@link #check}: the normalised name, or why it was refused. */
    public abstract static sealed class Check permits Check.Valid, Check.Reserved, Check.BadFormat {

        /*
         * Successful check result holding the lowered name that passed both the pattern and reserved-set
         * tests.
         */
        /**
         * The name passed the format and reserved-name checks.
         * @param username the normalised lowercase name.
         */
        public static final class Valid extends Check {
            /**
             * Always lowercase ASCII of 3 to 20 characters when built by check.
             */
            public final String username;

            public Valid(String username) {
                this.username = username;
            }

            @Override
            public final boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Valid)) {
                    return false;
                }
                // Two Valid results are equal when their names match as strings. hashCode uses the same
                // string, so the two stay consistent.
                return this.username.equals(((Valid) other).username);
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

        /*
         * Singleton result for a well-formed name that appears in the reserved set.
         */
        public static final class Reserved extends Check {
            public static final Reserved INSTANCE = new Reserved();

            @Override
            public final boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                // Equality holds for any Reserved instance, and hashCode is a fixed constant to match.
                return other instanceof Reserved;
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

        /*
         * Singleton result for a name that breaks the length, character or pattern rules.
         */
        public static final class BadFormat extends Check {
            public static final BadFormat INSTANCE = new BadFormat();

            @Override
            public final boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                // Any BadFormat instance counts as equal, so comparing against INSTANCE works even for
                // another instance.
                return other instanceof BadFormat;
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
    }
}

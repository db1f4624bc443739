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

import kotlin.ExceptionsKt;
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

    public static ExceptionsKt check(String name) {
        // The raw length is tested before lowering, so a 21-character input fails at once.
        if (name.length() <= 20) {
            // only printable ASCII without spaces is considered at all
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // Any space, control character or non-ASCII character gives BadFormat; "a b" fails
                // on its space.
                if ('!' > c || c >= '\u007f') {
                    return Usernames$Check$BadFormat.INSTANCE;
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
                    return Usernames$Check$Reserved.INSTANCE;
                }
                return new Usernames$Check$Valid(lowered);
            }
        }
        return Usernames$Check$BadFormat.INSTANCE;
    }

    public static String normalise(String name) {
        ExceptionsKt result = check(name);
        if (result instanceof Usernames$Check$Valid) {
            return ((Usernames$Check$Valid) result).username;
        }
        // Each rejection gets its own exception message, so callers can tell a malformed name from
        // a reserved one.
        if (result.equals(Usernames$Check$BadFormat.INSTANCE)) {
            throw new InvalidUsernameException("invalid username");
        }
        if (result.equals(Usernames$Check$Reserved.INSTANCE)) {
            throw new InvalidUsernameException("username is reserved");
        }
        // unreachable: check only returns the three results above
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
        return null;
    }
}

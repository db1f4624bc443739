/*
 * The app's shared throw helper that the optimizer placed under this name: m$1() ends a mapping
 * over a closed set of cases that met a case it does not list; m() a path the optimizer cut short;
 * m(message) ends a failed check;
 * m(message, cause) refuses with a message meant for the person (a UserFacingException);
 * m(part1, part2, part3, part4, close) refuses an argument, its message joined from the parts.
 */
package androidx.core.view;

import kotlin.NoWhenBranchMatchedException;

public final class DifferentialMotionFlingController$$ExternalSyntheticLambda0 {
    private DifferentialMotionFlingController$$ExternalSyntheticLambda0() {
    }

    public static void m$1() {
        throw new NoWhenBranchMatchedException();
    }

    /** Ends a path the optimizer cut short (a library loop body it dropped). */
    public static void m() {
        throw new IllegalStateException();
    }

    /** Ends a check that failed, as error(message) does. */
    public static void m(String message) {
        throw new IllegalStateException(message);
    }

    /** Refuses with a message the screens show as it is. */
    public static void m(String message, Throwable cause) throws app.spirit.messenger.data.UserFacingException {
        throw new app.spirit.messenger.data.UserFacingException(message, cause);
    }

    /** Refuses a value with a message of four parts closed by the given character (a quote). */
    public static void m(String part1, String part2, String part3, String part4, int close) {
        throw new IllegalArgumentException(part1 + part2 + part3 + part4 + (char) close);
    }
}

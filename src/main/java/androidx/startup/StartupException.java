/*
 * The app's unmatched-branch error: the optimizer gave this name to the exception thrown when a
 * mapping over a closed set of cases meets a case it does not list.
 */
package androidx.startup;

public final class StartupException extends RuntimeException {
    public StartupException() {
        super("unmatched branch");
    }
}

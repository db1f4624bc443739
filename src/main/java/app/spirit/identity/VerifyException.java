/*
 * Checked exception for a failed verification step, built from an error code, a status and
 * optional remaining attempts.
 */
package app.spirit.identity;

/**
 * A verification error: `code` is the error code string, `status` the
 * status it came with, and `attemptsLeft` the remaining attempts, if known.
 */
public final class VerifyException extends Exception {
    /**
     * Nullable; null means the attempt count was not known.
     */
    public final Integer attemptsLeft;
    public final String code;

    public VerifyException(String code, int status, Integer attemptsLeft) {
        // status exists only in this message, so status 400 with code "bad" reads "verification
        // error 400 bad".
        super("verification error " + status + " " + code);
        this.code = code;
        this.attemptsLeft = attemptsLeft;
    }
}

/*
 * Checked error carrying the server's status and error code; the exception text shows both.
 */
package app.spirit.identity;

/**
 * The server answered with an error.
 */
public final class IdentityException extends Exception {
    public final int status;
    public final String code;

    public IdentityException(int status, String code, String message) {
        super("identity error " + status + " " + code);
        this.status = status;
        this.code = code;
    }

    public final boolean isNotFound() {
      // Needs both a 404 status and the exact code "not_found", so a 404 with any other code is
      // not treated as not-found.
      return this.status == 404 && this.code.equals("not_found");
    }
}

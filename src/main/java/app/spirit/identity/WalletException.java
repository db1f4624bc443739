/*
 * Checked exception for a refused wallet call. Both status and code are kept as fields and also
 * appear in the message.
 */
package app.spirit.identity;

/**
 * A refused wallet call, carrying the status and the error code.
 */
public final class WalletException extends Exception {
    public final String code;
    public final int status;

    public WalletException(int status, String code) {
        // For example, status 403 with code "denied" gives "wallet error 403 denied".
        super("wallet error " + status + " " + code);
        this.status = status;
        this.code = code;
    }
}

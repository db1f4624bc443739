/*
 * Checked error from a market request, carrying the error code and status.
 */
package app.spirit.identity;

/**
 * A market request that failed, with its error code and status.
 */
public final class MarketException extends Exception {
    public final String code;
    public final int status;

    public MarketException(String code, int status) {
        // The exception text is "market: " followed by the code; a null code throws here.
        super("market: ".concat(code));
        this.code = code;
        this.status = status;
    }
}

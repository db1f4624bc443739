/*
 * Checked exception with a fixed message signalling that the services are updating.
 */
package app.spirit.messenger.data;

/**
 * Spirit Services is temporarily unavailable while it is updating.
 */
public final class MarketUnavailableException extends Exception {
    public MarketUnavailableException() {
        super("Spirit Services is updating");
    }
}

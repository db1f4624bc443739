/*
 * Checked exception for a deferred contact verification; the fixed message and the cause are
 * passed to Exception for chaining.
 */
package app.spirit.identity;

import okhttp3.Dispatcher;

/**
 * A contact verification that could not be completed yet; carries the
 * pending state so the caller can resume it.
 */
public final class VerificationDeferredException extends Exception {
    /**
     * Stored exactly as given; nothing in this class reads or changes it.
     */
    public final Dispatcher pending;

    public VerificationDeferredException(Dispatcher pending, Exception cause) {
        super("contact verification deferred", cause);
        this.pending = pending;
    }
}

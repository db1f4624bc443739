/*
 * Holder for ordered per-key counts, last sync and error times, the last error code and two
 * integer counters.
 */
package app.spirit.messenger.data;

import java.util.LinkedHashMap;

import kotlin.text.Regex;

public final class DeliveryDiagnostics {
    /**
     * Matches a letter followed by up to 40 letters, digits or underscores, so 1 to 41 characters;
     * for example E_TIMEOUT matches but 9X does not.
     */
    public static final Regex CODE = new Regex("^[A-Za-z][A-Za-z0-9_]{0,40}$");

    public final LinkedHashMap counts; public final long lastSyncAt; public final String lastErrorCode; public final long lastErrorAt; public final int waiting; public final int unsent;

    public DeliveryDiagnostics(LinkedHashMap counts, long lastSyncAt, String lastErrorCode, long lastErrorAt, int waiting, int unsent) {
        // A LinkedHashMap, so iteration follows insertion order.
        this.counts = counts;
        this.lastSyncAt = lastSyncAt;
        this.lastErrorCode = lastErrorCode;
        this.lastErrorAt = lastErrorAt;
        this.waiting = waiting;
        this.unsent = unsent;
    }

}

/*
 * JNA callback taking a long callbackData and an I64 result structure passed by value.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI64 extends Callback {
    void callback(long callbackData, UniffiForeignFutureResultI64.UniffiByValue result);
}

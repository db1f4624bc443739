/*
 * JNA callback taking a long callbackData and an I32 result structure passed by value.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI32 extends Callback {
    void callback(long callbackData, UniffiForeignFutureResultI32.UniffiByValue result);
}

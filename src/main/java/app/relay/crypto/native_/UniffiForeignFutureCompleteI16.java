/*
 * JNA callback taking a long callbackData and an I16 result structure passed by value.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI16 extends Callback {
    void callback(long callbackData, UniffiForeignFutureResultI16.UniffiByValue result);
}

/*
 * JNA callback taking a long callbackData and an F64 result structure passed by value.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteF64 extends Callback {
    void callback(long callbackData, UniffiForeignFutureResultF64.UniffiByValue result);
}

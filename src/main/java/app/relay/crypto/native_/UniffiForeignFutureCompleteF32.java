/*
 * JNA callback taking a long callbackData and an F32 result structure passed by value.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteF32 extends Callback {
    void callback(long callbackData, UniffiForeignFutureResultF32.UniffiByValue result);
}

/*
 * JNA callback that native code invokes with a data value and a poll result.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiRustFutureContinuationCallback extends Callback {
    void callback(long data, byte pollResult);
}

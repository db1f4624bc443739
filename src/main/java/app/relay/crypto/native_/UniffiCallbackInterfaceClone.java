/*
 * JNA callback that takes a long handle and returns a long handle.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiCallbackInterfaceClone extends Callback {
    long callback(long handle);
}

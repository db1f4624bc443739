/*
 * JNA callback that takes a long handle and returns nothing.
 */
package app.relay.crypto.native_;

import com.sun.jna.Callback;

public interface UniffiCallbackInterfaceFree extends Callback {
    void callback(long handle);
}

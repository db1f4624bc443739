/*
 * JNA structure holding a byte count and a pointer; FieldOrder fixes the layout as len, then data,
 * and ByValue passes it by value.
 */
package app.relay.crypto.native_;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"len", "data"})
public class ForeignBytes extends Structure {
    public int len;

    public Pointer data;

    public static final class ByValue extends ForeignBytes implements Structure.ByValue {}
}

/*
 * Serializes byte arrays as a 4-byte length followed by the raw bytes, and read, write and
 * allocationSize_I7RO_PI all share this layout.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterByteArray implements FfiConverterRustBuffer<byte[]> {
    public static final FfiConverterByteArray INSTANCE = new FfiConverterByteArray();

    private FfiConverterByteArray() {
    }

    @Override
    public byte[] read(ByteBuffer buf) {
        // The length prefix sizes the array, so a negative prefix makes the allocation throw
        // before any payload is read.
        byte[] byteArr = new byte[buf.getInt()];
        buf.get(byteArr);
        return byteArr;
    }

    @Override
    public void write(byte[] value, ByteBuffer buf) {
        buf.putInt(value.length);
        buf.put(value);
    }

    @Override
    public long allocationSize_I7RO_PI(byte[] value) {
        // Payload plus the 4-byte length prefix.
        return value.length + 4L;
    }
}

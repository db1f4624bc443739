/*
 * Serializes a nullable string as a tag byte, 0 for null or 1 for present, followed by the
 * FfiConverterString encoding when a string is present.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterOptionalString implements FfiConverterRustBuffer<String> {
    public static final FfiConverterOptionalString INSTANCE = new FfiConverterOptionalString();

    private FfiConverterOptionalString() {
    }

    @Override
    public String read(ByteBuffer buf) {
        // A leading tag byte tells whether a string follows.
        if (buf.get() == 0) {
            // Nothing follows a zero tag, so the buffer position moves forward by one byte only.
            return null;
        }
        return FfiConverterString.INSTANCE.read(buf);
    }

    @Override
    public void write(String str, ByteBuffer buf) {
        if (str == null) {
            buf.put((byte) 0);
            return;
        }
        buf.put((byte) 1);
        FfiConverterString.INSTANCE.write(str, buf);
    }

    @Override
    public long allocationSize_I7RO_PI(String str) {
        if (str == null) {
            return 1;
        }
        // One tag byte is added to the string's own bound; for example, "ab" gives 2*3+4+1 = 11.
        return FfiConverterString.INSTANCE.allocationSize_I7RO_PI(str) + 1;
    }
}

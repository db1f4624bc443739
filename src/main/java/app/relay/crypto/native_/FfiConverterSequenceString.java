/*
 * Serializes a list of strings as a 4-byte element count followed by each string in
 * FfiConverterString form. The typed read, write and allocationSize_I7RO_PI overloads carry the
 * layout. The Object-typed overrides cast and delegate to them, while lift, lower and the
 * RustBuffer methods route through the FfiConverterRustBuffer defaults.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FfiConverterSequenceString implements FfiConverterRustBuffer {
    public static final FfiConverterSequenceString INSTANCE = new FfiConverterSequenceString();

    private FfiConverterSequenceString() {
    }

    @Override
    public List<String> read(ByteBuffer buf) {
        int len = buf.getInt();
        // The count is used as the initial capacity, so a negative count throws before any element
        // is read.
        ArrayList list = new ArrayList(len);
        int size = len;
        // Counts down from the prefix; a zero count yields an empty list without reading any
        // further bytes.
        while (size > 0) {
            size--;
            list.add(FfiConverterString.INSTANCE.read(buf));
        }
        return list;
    }

    public void write(List<String> list, ByteBuffer buf) {
        // The count goes first so that read can size the list before it decodes any string.
        buf.putInt(list.size());
        for (String str : list) {
            FfiConverterString.INSTANCE.write(str, buf);
        }
    }

    public long allocationSize_I7RO_PI(List<String> list) {
        long sum = 0L;
        for (String str : list) {
            // Each element adds its own upper bound; for example, "a" and "bc" give
            // (1*3+4)+(2*3+4)+4 = 21.
            sum += FfiConverterString.INSTANCE.allocationSize_I7RO_PI(str);
        }
        // Elements plus the 4-byte count prefix.
        return sum + 4L;
    }

    @Override
    public Object lift(Object value) {
        return lift((RustBuffer.ByValue) value);
    }

    @Override
    public List<String> lift(RustBuffer.ByValue value) {
        // Narrows the default lift result to a list of strings; the cast is unchecked, so the
        // element type is not verified here.
        return (List) FfiConverterRustBuffer.super.lift(value);
    }

    @Override
    public RustBuffer.ByValue lower(Object value) {
        return lower((List) value);
    }

    public RustBuffer.ByValue lower(List<String> list) {
        return FfiConverterRustBuffer.super.lower(list);
    }

    @Override
    public void write(Object value, ByteBuffer buf) {
        // Unchecked cast: a non-string element only fails when the loop in write reaches it, after
        // earlier elements are already in the buffer.
        write((List<String>) value, buf);
    }

    @Override
    public long allocationSize_I7RO_PI(Object obj) {
        return allocationSize_I7RO_PI((List<String>) obj);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBuffer((List) value);
    }

    public RustBuffer.ByValue lowerIntoRustBuffer(List<String> list) {
        return FfiConverterRustBuffer.super.lowerIntoRustBuffer(list);
    }

    @Override
    public List<String> liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return (List) FfiConverterRustBuffer.super.liftFromRustBuffer(rbuf);
    }
}

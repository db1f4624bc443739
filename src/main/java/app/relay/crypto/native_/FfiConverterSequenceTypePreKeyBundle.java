/*
 * Serializes a list of PreKeyBundle values, the element type that publishPrekeys_WZ4Q5Ns returns,
 * as a 4-byte count followed by each bundle in FfiConverterTypePreKeyBundle form. The typed
 * overloads carry the layout, and the Object-typed overrides cast and forward to them. The lift,
 * lower and RustBuffer methods go through the FfiConverterRustBuffer defaults and narrow their
 * results with unchecked casts.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FfiConverterSequenceTypePreKeyBundle implements FfiConverterRustBuffer {
    public static final FfiConverterSequenceTypePreKeyBundle INSTANCE = new FfiConverterSequenceTypePreKeyBundle();

    private FfiConverterSequenceTypePreKeyBundle() {
    }

    @Override
    public List<PreKeyBundle> read(ByteBuffer buf) {
        int len = buf.getInt();
        // The count sets the initial capacity, so a negative count throws before any bundle is
        // read.
        ArrayList list = new ArrayList(len);
        int size = len;
        // Bundles sit back to back with no length per element, so each read must consume exactly
        // one bundle for the next to start at the right offset.
        while (size > 0) {
            size--;
            list.add(FfiConverterTypePreKeyBundle.INSTANCE.read(buf));
        }
        return list;
    }

    public void write(List<PreKeyBundle> list, ByteBuffer buf) {
        // The count is written before any bundle so that read can size its list up front.
        buf.putInt(list.size());
        for (PreKeyBundle preKeyBundle : list) {
            FfiConverterTypePreKeyBundle.INSTANCE.write(preKeyBundle, buf);
        }
    }

    public long allocationSize_I7RO_PI(List<PreKeyBundle> list) {
        long sum = 0L;
        for (PreKeyBundle preKeyBundle : list) {
            // Each bundle's bound comes from FfiConverterTypePreKeyBundle; an empty list totals
            // just the 4 prefix bytes.
            sum += FfiConverterTypePreKeyBundle.INSTANCE.allocationSize_I7RO_PI(preKeyBundle);
        }
        // Elements plus the 4-byte count prefix.
        return sum + 4L;
    }

    @Override
    public Object lift(Object value) {
        return lift((RustBuffer.ByValue) value);
    }

    @Override
    public List<PreKeyBundle> lift(RustBuffer.ByValue value) {
        return (List) FfiConverterRustBuffer.super.lift(value);
    }

    @Override
    public RustBuffer.ByValue lower(Object value) {
        return lower((List) value);
    }

    public RustBuffer.ByValue lower(List<PreKeyBundle> list) {
        return FfiConverterRustBuffer.super.lower(list);
    }

    @Override
    public void write(Object value, ByteBuffer buf) {
        // Unchecked cast: a wrong element type only fails when the loop in write reaches it, after
        // earlier bundles are already written.
        write((List<PreKeyBundle>) value, buf);
    }

    @Override
    public long allocationSize_I7RO_PI(Object obj) {
        return allocationSize_I7RO_PI((List<PreKeyBundle>) obj);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBuffer((List) value);
    }

    public RustBuffer.ByValue lowerIntoRustBuffer(List<PreKeyBundle> list) {
        return FfiConverterRustBuffer.super.lowerIntoRustBuffer(list);
    }

    @Override
    public List<PreKeyBundle> liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return (List) FfiConverterRustBuffer.super.liftFromRustBuffer(rbuf);
    }
}

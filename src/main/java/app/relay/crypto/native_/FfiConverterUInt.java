/*
 * Moves Kotlin UInt values between the JVM and native code as raw 32-bit ints. lift and lower are
 * identity on the bits, so no range check or conversion happens. The Object overrides unbox
 * UInt.data or rebox into UInt, and the suffixed methods do the real work on a plain int. In a
 * buffer the value is always 4 bytes, read with getInt and written with putInt.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

import kotlin.UInt;

public final class FfiConverterUInt implements FfiConverter {

    public static final FfiConverterUInt INSTANCE = new FfiConverterUInt();

    private FfiConverterUInt() {}

    @Override
    public long allocationSize_I7RO_PI(Object value) {
        return allocationSize_j8A87jM(JavaUnsigned.unboxUInt(value));
    }

    public long allocationSize_j8A87jM(int value) {
        // Fixed at 4 whatever the value, matching putInt and getInt.
        return 4L;
    }

    @Override
    public Object lift(Object value) {
        // Bits pass unchanged: a native value whose bits are all ones arrives as int -1, and
        // wrapped in UInt it reads as 4294967295.
        return JavaUnsigned.boxUInt(lift_OGnWXxg(((Number) value).intValue()));
    }

    public int lift_OGnWXxg(int value) {
        return value;
    }

    @Override
    public Object liftFromRustBuffer(RustBuffer.ByValue byValue) {
        return JavaUnsigned.boxUInt(liftFromRustBuffer_OGnWXxg(byValue));
    }

    public int liftFromRustBuffer_OGnWXxg(RustBuffer.ByValue byValue) {
        // The interface default yields an Object that is cast to UInt and unwrapped to its int
        // bits.
        return JavaUnsigned.unboxUInt(FfiConverter.super.liftFromRustBuffer(byValue));
    }

    @Override
    public Object lower(Object value) {
        return lower_WZ4Q5Ns(JavaUnsigned.unboxUInt(value));
    }

    public Integer lower_WZ4Q5Ns(int value) {
        return Integer.valueOf(value);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBuffer_WZ4Q5Ns(JavaUnsigned.unboxUInt(value));
    }

    public RustBuffer.ByValue lowerIntoRustBuffer_WZ4Q5Ns(int value) {
        // The int is boxed into UInt first because the interface default takes the boxed type.
        return FfiConverter.super.lowerIntoRustBuffer(JavaUnsigned.boxUInt(value));
    }

    @Override
    public Object read(ByteBuffer byteBuffer) {
        return JavaUnsigned.boxUInt(read_OGnWXxg(byteBuffer));
    }

    public int read_OGnWXxg(ByteBuffer byteBuffer) {
        return lift_OGnWXxg(byteBuffer.getInt());
    }

    @Override
    public void write(Object value, ByteBuffer buf) {
        write_qim9Vi0(JavaUnsigned.unboxUInt(value), buf);
    }

    public void write_qim9Vi0(int value, ByteBuffer buf) {
        // putInt uses the buffer's current byte order and advances its position by 4.
        buf.putInt(value);
    }
}

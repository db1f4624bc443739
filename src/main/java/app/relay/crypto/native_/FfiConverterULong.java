/*
 * Moves Kotlin ULong values between the JVM and native code as raw 64-bit longs. lift and lower
 * are identity on the bits, so values past Long.MAX_VALUE are carried as negative longs. The
 * Object overrides unbox ULong.data or rebox into ULong, and the suffixed methods work on a plain
 * long. In a buffer the value is always 8 bytes, read with getLong and written with putLong.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

import kotlin.ULong;

public final class FfiConverterULong implements FfiConverter {

    public static final FfiConverterULong INSTANCE = new FfiConverterULong();

    private FfiConverterULong() {}

    @Override
    public long allocationSize_I7RO_PI(Object value) {
        return allocationSize_PUiSbYQ(JavaUnsigned.unboxULong(value));
    }

    public long allocationSize_PUiSbYQ(long value) {
        // Fixed at 8 for any value, matching putLong and getLong.
        return 8L;
    }

    @Override
    public Object lift(Object value) {
        // Example: a native value with all 64 bits set arrives as long -1 and, wrapped in ULong,
        // reads as 18446744073709551615.
        return JavaUnsigned.boxULong(lift_I7RO_PI(((Number) value).longValue()));
    }

    public long lift_I7RO_PI(long value) {
        return value;
    }

    @Override
    public Object liftFromRustBuffer(RustBuffer.ByValue byValue) {
        return JavaUnsigned.boxULong(liftFromRustBuffer_I7RO_PI(byValue));
    }

    public long liftFromRustBuffer_I7RO_PI(RustBuffer.ByValue byValue) {
        // The interface default returns an Object that is cast to ULong and unwrapped to its long
        // bits.
        return JavaUnsigned.unboxULong(FfiConverter.super.liftFromRustBuffer(byValue));
    }

    @Override
    public Object lower(Object value) {
        return lower_VKZWuLQ(JavaUnsigned.unboxULong(value));
    }

    public Long lower_VKZWuLQ(long value) {
        return Long.valueOf(value);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBuffer_VKZWuLQ(JavaUnsigned.unboxULong(value));
    }

    public RustBuffer.ByValue lowerIntoRustBuffer_VKZWuLQ(long value) {
        // Boxed into ULong first because the interface default takes the boxed type.
        return FfiConverter.super.lowerIntoRustBuffer(JavaUnsigned.boxULong(value));
    }

    @Override
    public Object read(ByteBuffer byteBuffer) {
        return JavaUnsigned.boxULong(read_I7RO_PI(byteBuffer));
    }

    public long read_I7RO_PI(ByteBuffer byteBuffer) {
        return lift_I7RO_PI(byteBuffer.getLong());
    }

    @Override
    public void write(Object value, ByteBuffer buf) {
        write_4PLdz1A(JavaUnsigned.unboxULong(value), buf);
    }

    public void write_4PLdz1A(long value, ByteBuffer buf) {
        // putLong uses the buffer's current byte order and advances its position by 8.
        buf.putLong(value);
    }
}

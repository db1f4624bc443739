/*
 * Converts Java booleans to and from the single-byte form used across the native boundary: true
 * lowers to 1 and false to 0, and lifting treats any nonzero byte as true. The Object-typed
 * overrides unbox their argument and delegate to the typed overloads. Buffer reads and writes go
 * through the same lift and lower, so both paths agree.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterBoolean implements FfiConverter {
    public static final FfiConverterBoolean INSTANCE = new FfiConverterBoolean();

    private FfiConverterBoolean() {
    }

    public Boolean lift(byte value) {
        // Any nonzero byte, for example 2 or -1, lifts to true, so lift(lower(x)) round-trips but
        // lower(lift(2)) gives 1.
        return (value != 0) ? true : false;
    }

    public void write(boolean value, ByteBuffer buf) {
        buf.put(lower(value).byteValue());
    }

    @Override
    public Object lift(Object value) {
        // Accepts any Number and keeps only its low byte through byteValue, so 256 lifts to false.
        return lift(((Number) value).byteValue());
    }

    @Override
    public Boolean read(ByteBuffer buf) {
        return lift(buf.get());
    }

    @Override
    public Object lower(Object value) {
        return lower(((Boolean) value).booleanValue());
    }

    public Byte lower(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    public long allocationSize_I7RO_PI(boolean value) {
        // Always one byte, matching the single put in write.
        return 1;
    }

    @Override
    public void write(Object value, ByteBuffer buf) {
        write(((Boolean) value).booleanValue(), buf);
    }

    @Override
    public long allocationSize_I7RO_PI(Object obj) {
        return allocationSize_I7RO_PI(((Boolean) obj).booleanValue());
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBuffer(((Boolean) value).booleanValue());
    }

    public RustBuffer.ByValue lowerIntoRustBuffer(boolean value) {
        return FfiConverter.super.lowerIntoRustBuffer(value);
    }

    @Override
    public Boolean liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return (Boolean) FfiConverter.super.liftFromRustBuffer(rbuf);
    }
}

/*
 * Passes a TicketBlinding across the native boundary as a 64-bit handle rather than by its
 * contents. lower asks the object for a handle through uniffiCloneHandle, and lift wraps a handle
 * back into a TicketBlinding bound to UniffiWithHandle. Inside a buffer the value is always one
 * 8-byte long. The untyped FfiConverter entry points at the bottom cast their argument and forward
 * to the typed methods.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeTicketBlinding implements FfiConverter {

    public static final FfiConverterTypeTicketBlinding INSTANCE = new FfiConverterTypeTicketBlinding();

    private FfiConverterTypeTicketBlinding() {}

    public long allocationSize_I7RO_PI(TicketBlinding value) {
        // Always 8 bytes, matching the single putLong in write and getLong in read.
        return 8L;
    }

    public TicketBlinding lift(long value) {
        return new TicketBlinding(UniffiWithHandle.INSTANCE, value);
    }

    @Override
    public TicketBlinding liftFromRustBuffer(RustBuffer.ByValue byValue) {
        return (TicketBlinding) FfiConverter.super.liftFromRustBuffer(byValue);
    }

    public Long lower(TicketBlinding value) {
        // Each call returns the handle produced by uniffiCloneHandle, so writing or lowering the
        // same object twice asks for a handle twice.
        return value.uniffiCloneHandle();
    }

    public RustBuffer.ByValue lowerIntoRustBuffer(TicketBlinding value) {
        return FfiConverter.super.lowerIntoRustBuffer(value);
    }

    @Override
    public TicketBlinding read(ByteBuffer byteBuffer) {
        // Consumes exactly 8 bytes and treats them as a handle; no check is made that the handle
        // is live.
        return lift(byteBuffer.getLong());
    }

    public void write(TicketBlinding value, ByteBuffer buf) {
        buf.putLong(lower(value).longValue());
    }

    // Untyped entry points of FfiConverter delegate to the typed methods above.
    @Override
    public long allocationSize_I7RO_PI(Object value) {
        return allocationSize_I7RO_PI((TicketBlinding) value);
    }

    @Override
    public Object lift(Object value) {
        // Any Number is accepted and narrowed with longValue, so an Integer handle also lifts.
        return lift(((Number) value).longValue());
    }

    @Override
    public Object lower(Object value) {
        return lower((TicketBlinding) value);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBuffer((TicketBlinding) value);
    }

    @Override
    public void write(Object value, ByteBuffer buf) {
        write((TicketBlinding) value, buf);
    }
}

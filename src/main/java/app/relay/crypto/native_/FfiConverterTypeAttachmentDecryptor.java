/*
 * Passes AttachmentDecryptor objects across the native boundary as 64-bit handles. The lower
 * method takes a handle from uniffiCloneHandle, and lift wraps a long in a new
 * AttachmentDecryptor. The read and write methods move that long through a buffer as 8 bytes. The
 * Object-typed overrides cast their argument and delegate to the typed overloads.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeAttachmentDecryptor implements FfiConverter {
    public static final FfiConverterTypeAttachmentDecryptor INSTANCE = new FfiConverterTypeAttachmentDecryptor();

    private FfiConverterTypeAttachmentDecryptor() {
    }

    public AttachmentDecryptor lift(long value) {
        // Each call builds a new wrapper around the given handle instead of returning an existing
        // object.
        return new AttachmentDecryptor(UniffiWithHandle.INSTANCE, value);
    }

    public Long lower(AttachmentDecryptor value) {
        // Each lower calls uniffiCloneHandle once, and write goes through lower, so every write
        // makes that call too.
        return Long.valueOf(value.uniffiCloneHandle());
    }

    @Override
    public Object lift(Object value) {
        // Any Number is accepted and widened to long before wrapping.
        return lift(((Number) value).longValue());
    }

    @Override
    public AttachmentDecryptor read(ByteBuffer buf) {
        // Reads exactly 8 bytes, the same size that allocationSize_I7RO_PI reports.
        return lift(buf.getLong());
    }

    public void write(AttachmentDecryptor value, ByteBuffer buf) {
        buf.putLong(lower(value).longValue());
    }

    @Override
    public void write(Object value, ByteBuffer buf) {
        write((AttachmentDecryptor) value, buf);
    }

    public long allocationSize_I7RO_PI(AttachmentDecryptor value) {
        // Only the 8-byte handle is written.
        return 8L;
    }

    @Override
    public long allocationSize_I7RO_PI(Object obj) {
        return allocationSize_I7RO_PI((AttachmentDecryptor) obj);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBuffer((AttachmentDecryptor) value);
    }

    public RustBuffer.ByValue lowerIntoRustBuffer(AttachmentDecryptor value) {
        return FfiConverter.super.lowerIntoRustBuffer(value);
    }

    @Override
    public Object lower(Object value) {
        return lower((AttachmentDecryptor) value);
    }

    @Override
    public AttachmentDecryptor liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return (AttachmentDecryptor) FfiConverter.super.liftFromRustBuffer(rbuf);
    }
}

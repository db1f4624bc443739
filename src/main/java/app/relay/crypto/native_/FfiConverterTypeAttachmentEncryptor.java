/*
 * Converts AttachmentEncryptor objects to and from the 64-bit handle that stands for them across
 * the native boundary, either as a Long or as eight bytes in a ByteBuffer.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeAttachmentEncryptor implements FfiConverter<AttachmentEncryptor, Long> {
    public static final FfiConverterTypeAttachmentEncryptor INSTANCE = new FfiConverterTypeAttachmentEncryptor();

    private FfiConverterTypeAttachmentEncryptor() {
    }

    @Override
    public AttachmentEncryptor lift(Long value) {
        return new AttachmentEncryptor(UniffiWithHandle.INSTANCE, value);
    }

    @Override
    public Long lower(AttachmentEncryptor value) {
        return value.uniffiCloneHandle();
    }

    @Override
    public AttachmentEncryptor read(ByteBuffer buf) {
        return lift(buf.getLong());
    }

    @Override
    public void write(AttachmentEncryptor value, ByteBuffer buf) {
        buf.putLong(lower(value));
    }

    @Override
    public long allocationSize_I7RO_PI(AttachmentEncryptor value) {
        // Always eight bytes, because write emits exactly one long and nothing else.
        return 8;
    }
}

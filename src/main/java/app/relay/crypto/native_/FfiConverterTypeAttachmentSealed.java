/*
 * Serializes an AttachmentSealed record as two length-prefixed byte arrays followed by an unsigned
 * long, and reads it back in that same order.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeAttachmentSealed implements FfiConverterRustBuffer<AttachmentSealed> {
    public static final FfiConverterTypeAttachmentSealed INSTANCE = new FfiConverterTypeAttachmentSealed();

    private FfiConverterTypeAttachmentSealed() {
    }

    @Override
    public AttachmentSealed read(ByteBuffer buf) {
        // Arguments are read in the exact order write emits them: tail, digest, then blob length.
        return JavaUnsigned.attachmentSealed(
                FfiConverterByteArray.INSTANCE.read(buf),
                FfiConverterByteArray.INSTANCE.read(buf),
                FfiConverterULong.INSTANCE.read_I7RO_PI(buf)
        );
    }

    @Override
    public void write(AttachmentSealed value, ByteBuffer buf) {
        // The buffer carries no field tags, so swapping any two of these writes would make read
        // assign bytes to the wrong fields.
        FfiConverterByteArray.INSTANCE.write(value.getTail(), buf);
        FfiConverterByteArray.INSTANCE.write(value.getDigest(), buf);
        FfiConverterULong.INSTANCE.write_4PLdz1A(JavaUnsigned.blobLen(value), buf);
    }

    @Override
    public long allocationSize_I7RO_PI(AttachmentSealed value) {
        // This sums each field's own encoded size, so a buffer of this size holds exactly what
        // write puts into it.
        return 
            FfiConverterByteArray.INSTANCE.allocationSize_I7RO_PI(value.getTail())
            + FfiConverterByteArray.INSTANCE.allocationSize_I7RO_PI(value.getDigest())
            + FfiConverterULong.INSTANCE.allocationSize_PUiSbYQ(JavaUnsigned.blobLen(value));
    }
}

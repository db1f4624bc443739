/*
 * Serializes a ChatLockKeyPair as three byte arrays in a fixed order: secret key, public key, key
 * id. Reading rebuilds the record from the buffer in that same order.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeChatLockKeyPair implements FfiConverterRustBuffer<ChatLockKeyPair> {
    public static final FfiConverterTypeChatLockKeyPair INSTANCE = new FfiConverterTypeChatLockKeyPair();

    private FfiConverterTypeChatLockKeyPair() {
    }

    @Override
    public ChatLockKeyPair read(ByteBuffer buf) {
        // Positional decoding: the first array becomes the secret key, the second the public key,
        // and the third the key id, matching write.
        return new ChatLockKeyPair(
                FfiConverterByteArray.INSTANCE.read(buf),
                FfiConverterByteArray.INSTANCE.read(buf),
                FfiConverterByteArray.INSTANCE.read(buf)
        );
    }

    @Override
    public void write(ChatLockKeyPair value, ByteBuffer buf) {
        // The secret key goes first. Any change to this order must also be made in read.
        FfiConverterByteArray.INSTANCE.write(value.getSecretKey(), buf);
        FfiConverterByteArray.INSTANCE.write(value.getPublicKey(), buf);
        FfiConverterByteArray.INSTANCE.write(value.getKeyId(), buf);
    }

    @Override
    public long allocationSize_I7RO_PI(ChatLockKeyPair value) {
        // Each array's size comes from FfiConverterByteArray, so the total already includes
        // whatever per-array overhead that converter writes.
        return 
            FfiConverterByteArray.INSTANCE.allocationSize_I7RO_PI(value.getSecretKey())
            + FfiConverterByteArray.INSTANCE.allocationSize_I7RO_PI(value.getPublicKey())
            + FfiConverterByteArray.INSTANCE.allocationSize_I7RO_PI(value.getKeyId());
    }
}

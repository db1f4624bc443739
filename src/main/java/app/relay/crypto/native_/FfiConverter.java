/*
 * Moves one Kotlin type K across the native boundary as the FFI type F: lift and lower convert a
 * whole value, read and write put it into a shared buffer, and allocationSize_I7RO_PI bounds the
 * bytes write needs. The two defaults carry a value in a RustBuffer of its own.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface FfiConverter<K, F> {
    K lift(F value);

    F lower(K value);

    K read(ByteBuffer buf);

    long allocationSize_I7RO_PI(K value);

    void write(K value, ByteBuffer buf);

    /** Writes value into a new buffer sized by allocationSize_I7RO_PI; len ends where write stopped. */
    default RustBuffer.ByValue lowerIntoRustBuffer(K value) {
        RustBuffer.ByValue rbuf = RustBuffer.Companion.alloc_VKZWuLQ$crypto_native(allocationSize_I7RO_PI(value));
        try {
            ByteBuffer bbuf = rbuf.data.getByteBuffer(0L, rbuf.capacity);
            bbuf.order(ByteOrder.BIG_ENDIAN);
            write(value, bbuf);
            rbuf.writeField("len", (long) bbuf.position());
            return rbuf;
        } catch (Throwable e) {
            RustBuffer.Companion.free$crypto_native(rbuf);
            throw e;
        }
    }

    /** Reads one value that must fill the whole buffer, then frees the buffer. */
    default K liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        ByteBuffer byteBuf = rbuf.asByteBuffer();
        try {
            K item = read(byteBuf);
            if (byteBuf.hasRemaining()) {
                throw new RuntimeException("junk remaining in buffer after lifting, something is very wrong!!");
            }
            return item;
        } finally {
            RustBuffer.Companion.free$crypto_native(rbuf);
        }
    }
}

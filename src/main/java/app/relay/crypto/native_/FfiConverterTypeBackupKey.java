/*
 * Maps BackupKey objects to a 64-bit native handle, passed as a Long directly or stored in a
 * ByteBuffer as eight bytes.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeBackupKey implements FfiConverter<BackupKey, Long> {
    public static final FfiConverterTypeBackupKey INSTANCE = new FfiConverterTypeBackupKey();

    private FfiConverterTypeBackupKey() {
    }

    @Override
    public BackupKey lift(Long value) {
        return new BackupKey(UniffiWithHandle.INSTANCE, value);
    }

    @Override
    public Long lower(BackupKey value) {
        return value.uniffiCloneHandle();
    }

    @Override
    public BackupKey read(ByteBuffer buf) {
        // Each read wraps the handle in a new BackupKey, so reading the same handle twice gives
        // two distinct Java objects.
        return lift(buf.getLong());
    }

    @Override
    public void write(BackupKey value, ByteBuffer buf) {
        buf.putLong(lower(value));
    }

    @Override
    public long allocationSize_I7RO_PI(BackupKey value) {
        return 8;
    }
}

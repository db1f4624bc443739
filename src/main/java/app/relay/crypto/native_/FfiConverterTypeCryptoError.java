/*
 * Encodes each CryptoException subclass as a four-byte integer tag from 1 to 9 and decodes the tag
 * back into a new exception of the matching subclass. The errors carry no payload, only the tag,
 * so read, write and allocationSize must all use the same numbering.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeCryptoError implements FfiConverterRustBuffer<CryptoException> {
    public static final FfiConverterTypeCryptoError INSTANCE = new FfiConverterTypeCryptoError();

    private FfiConverterTypeCryptoError() {
    }

    @Override
    public CryptoException read(ByteBuffer buf) {
        CryptoException brc = null;
        // Reads the four-byte tag; for example, a buffer holding 7 yields a new DecryptionFailed.
        int errorId = buf.getInt();
        switch (errorId) {
            case 1: 
                brc = new CryptoException.InvalidInput();
                break;
            case 2: 
                brc = new CryptoException.MessageTooLarge();
                break;
            case 3: 
                brc = new CryptoException.BadSignature();
                break;
            case 4: 
                brc = new CryptoException.IdentityMismatch();
                break;
            case 5: 
                brc = new CryptoException.SessionSetupFailed();
                break;
            case 6: 
                brc = new CryptoException.EncryptionFailed();
                break;
            case 7: 
                brc = new CryptoException.DecryptionFailed();
                break;
            case 8: 
                brc = new CryptoException.EnvelopeMismatch();
                break;
            case 9: 
                brc = new CryptoException.StateUnreadable();
                break;
            default:
                // A tag outside 1 to 9 has no matching subclass, so read throws instead of
                // returning a null exception.
                throw new RuntimeException("invalid error enum value, something is very wrong!!");
        }
        return brc;
    }

    @Override
    public void write(CryptoException value, ByteBuffer buf) {
        // Tags here must mirror the cases in read. A CryptoException that matches none of these
        // subclasses writes no bytes at all.
        if (value instanceof CryptoException.InvalidInput) {
            buf.putInt(1);
        } else if (value instanceof CryptoException.MessageTooLarge) {
            buf.putInt(2);
        } else if (value instanceof CryptoException.BadSignature) {
            buf.putInt(3);
        } else if (value instanceof CryptoException.IdentityMismatch) {
            buf.putInt(4);
        } else if (value instanceof CryptoException.SessionSetupFailed) {
            buf.putInt(5);
        } else if (value instanceof CryptoException.EncryptionFailed) {
            buf.putInt(6);
        } else if (value instanceof CryptoException.DecryptionFailed) {
            buf.putInt(7);
        } else if (value instanceof CryptoException.EnvelopeMismatch) {
            buf.putInt(8);
        } else if (value instanceof CryptoException.StateUnreadable) {
            buf.putInt(9);
        }
    }

    @Override
    public long allocationSize_I7RO_PI(CryptoException value) {
        // Any known subclass needs exactly the four bytes of its int tag.
        if ((value instanceof CryptoException.InvalidInput)
            || (value instanceof CryptoException.MessageTooLarge)
            || (value instanceof CryptoException.BadSignature)
            || (value instanceof CryptoException.IdentityMismatch)
            || (value instanceof CryptoException.SessionSetupFailed)
            || (value instanceof CryptoException.EncryptionFailed)
            || (value instanceof CryptoException.DecryptionFailed)
            || (value instanceof CryptoException.EnvelopeMismatch)
            || (value instanceof CryptoException.StateUnreadable)
        ) {
            return 4;
        }
        // An unrecognized subclass reports zero, which agrees with write emitting nothing for it.
        return 0;
    }

}

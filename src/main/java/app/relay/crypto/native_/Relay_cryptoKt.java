/*
 * Bridges Java and Kotlin callers to a native crypto library. Each public wrapper lowers its
 * arguments with an FfiConverter and calls the matching UniffiLib function with a fresh
 * UniffiRustCallStatus. It passes that status to uniffiCheckCallStatus and only then lifts the
 * native return value. A declared error becomes a CryptoException through its handler, while
 * panics and unknown codes become InternalException, all rethrown unchecked by sneakyThrow.
 * Startup helpers choose the library name and a cleaner, and compare the native contract version
 * and per-function checksums against fixed values. In the other direction, native code calls into
 * Java through uniffiTraitInterfaceCall, which records a failure in the status instead of
 * throwing.
 */
package app.relay.crypto.native_;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Holds only static members and constants and keeps no mutable state, so wrapper calls are
 * independent of each other apart from the single native library reached through
 * UniffiLib.INSTANCE.
 */
public final class Relay_cryptoKt {
    /**
     * Status codes shared with the native side: 0 is success, 1 is a declared error and 2 is an
     * unexpected error; uniffiTraitInterfaceCall writes 2 when a Java callback throws.
     */
    public static final byte UNIFFI_CALL_ERROR = 1;
    public static final byte UNIFFI_CALL_SUCCESS = 0;
    public static final byte UNIFFI_CALL_UNEXPECTED_ERROR = 2;
    private static final long UNIFFI_HANDLEMAP_DELTA = 2;
    private static final long UNIFFI_HANDLEMAP_INITIAL = 1;

    /**
     * Has the native side compute a length from the given length and throws CryptoException if the
     * native side reports an error. The value passes through FfiConverterULong in both directions,
     * and it is the only wrapper here that returns a primitive long.
     */
    public static final long attachmentBlobLen_VKZWuLQ(long length) {
        FfiConverterULong ffiConverterULong = FfiConverterULong.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        // Each call gets its own status object, which the native function fills in and
        // uniffiCheckCallStatus then reads; nothing else keeps a reference to it.
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        long uniffi_relay_crypto_fn_func_attachment_blob_len = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_attachment_blob_len(ffiConverterULong.lower_VKZWuLQ(length), uniffiRustCallStatus);
        // Must run before the lift below: on any non-success code it throws, so the native result
        // is converted and returned only when the call succeeded.
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterULong.lift_I7RO_PI(uniffi_relay_crypto_fn_func_attachment_blob_len);
    }

    /**
     * Lowers seed as a string and accountIdentifier as bytes, in that order, and returns the byte
     * array the native call produces; a native failure surfaces as CryptoException and no array is
     * returned.
     */
    public static final byte[] backupRecoveryKek(String seed, byte[] accountIdentifier) {
        FfiConverterByteArray ffiConverterByteArray = FfiConverterByteArray.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_backup_recovery_kek = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_backup_recovery_kek(FfiConverterString.INSTANCE.lower(seed), ffiConverterByteArray.lower(accountIdentifier), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterByteArray.lift(uniffi_relay_crypto_fn_func_backup_recovery_kek);
    }

    /**
     * Takes no arguments and uses the null handler instead of CryptoException.ErrorHandler, so a
     * failure is never reported as CryptoException here. A panic still surfaces as
     * InternalException through uniffiCheckCallStatus. The result is lifted with
     * FfiConverterTypeChatLockKeyPair.
     */
    public static final ChatLockKeyPair chatLockGenerate() {
        FfiConverterTypeChatLockKeyPair ffiConverterTypeChatLockKeyPair = FfiConverterTypeChatLockKeyPair.INSTANCE;
        UniffiNullRustCallStatusErrorHandler uniffiNullRustCallStatusErrorHandler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_generate = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_chat_lock_generate(uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterTypeChatLockKeyPair.lift(uniffi_relay_crypto_fn_func_chat_lock_generate);
    }

    /**
     * Sends one byte array and lifts one byte array back; errors reported by the native side
     * arrive as CryptoException.
     */
    public static final byte[] chatLockKeyId(byte[] pubkey) {
        FfiConverterByteArray ffiConverterByteArray = FfiConverterByteArray.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_key_id = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_chat_lock_key_id(ffiConverterByteArray.lower(pubkey), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterByteArray.lift(uniffi_relay_crypto_fn_func_chat_lock_key_id);
    }

    /**
     * Argument order must match the native signature exactly: lock, theirIdKeyHex, signature, msg.
     * Three of the four are byte arrays, so swapping lock, signature or msg still compiles but
     * hands the native code the wrong data. The opened bytes are returned only after a successful
     * status check.
     */
    public static final byte[] chatLockOpen(byte[] lock, String theirIdKeyHex, byte[] signature, byte[] msg) {
        FfiConverterByteArray ffiConverterByteArray = FfiConverterByteArray.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_open = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_chat_lock_open(ffiConverterByteArray.lower(lock), FfiConverterString.INSTANCE.lower(theirIdKeyHex), ffiConverterByteArray.lower(signature), ffiConverterByteArray.lower(msg), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterByteArray.lift(uniffi_relay_crypto_fn_func_chat_lock_open);
    }

    /**
     * Mirrors chatLockOpen with lockPrivkey, theirIdKeyHex, pubkey and msg lowered in that order.
     * As there, the three byte arrays can be swapped without a compile error, so the order has to
     * be kept by hand.
     */
    public static final byte[] chatLockSeal(byte[] lockPrivkey, String theirIdKeyHex, byte[] pubkey, byte[] msg) {
        FfiConverterByteArray ffiConverterByteArray = FfiConverterByteArray.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_seal = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_chat_lock_seal(ffiConverterByteArray.lower(lockPrivkey), FfiConverterString.INSTANCE.lower(theirIdKeyHex), ffiConverterByteArray.lower(pubkey), ffiConverterByteArray.lower(msg), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterByteArray.lift(uniffi_relay_crypto_fn_func_chat_lock_seal);
    }

    /**
     * Uses the same FfiConverterString instance to lower both hex strings and to lift the returned
     * string; a native rejection of either input surfaces as CryptoException.
     */
    public static final String contactFingerprint(String theirIdKeyHex, String theirRatchetKeyHex) {
        FfiConverterString ffiConverterString = FfiConverterString.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_contact_fingerprint = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_contact_fingerprint(ffiConverterString.lower(theirIdKeyHex), ffiConverterString.lower(theirRatchetKeyHex), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterString.lift(uniffi_relay_crypto_fn_func_contact_fingerprint);
    }

    // Prefers java.lang.ref.Cleaner when the runtime has it, otherwise falls back to the JNA cleaner.
    static final UniffiCleaner create(UniffiCleaner.Companion companion) {
        try {
            // Loading by name avoids a compile-time reference, so this class still loads on
            // runtimes where java.lang.ref.Cleaner is absent, and ClassNotFoundException selects
            // the JNA-based cleaner there.
            Class.forName("java.lang.ref.Cleaner");
            return new JavaLangRefCleaner();
        } catch (ClassNotFoundException e) {
            return new UniffiJnaCleaner();
        }
    }

    /**
     * Returns the name of the native library to load. When the system property
     * uniffi.component.<componentName>.libraryOverride is set, its value is returned; otherwise
     * the result is relay_crypto whatever componentName was passed. For componentName relay_crypto
     * the key read is uniffi.component.relay_crypto.libraryOverride. The method is static
     * synchronized, so concurrent callers take turns on the class lock.
     */
    static final synchronized String findLibraryName(String componentName) {
        String property = System.getProperty("uniffi.component." + componentName + ".libraryOverride");
        // Only null is tested, so any value that is set is returned as is.
        if (property != null) {
            return property;
        }
        return "relay_crypto";
    }

    /**
     * Returns nothing; the only signal is whether it throws. A normal return means the native
     * check passed, and a rejection surfaces as CryptoException. The arguments are lowered in the
     * order key, signature, payload string.
     */
    public static final void identityRequestVerify(String theirIdKeyHex, byte[] signature, String requestPayloadB64) {
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_identity_request_verify(FfiConverterString.INSTANCE.lower(theirIdKeyHex), FfiConverterByteArray.INSTANCE.lower(signature), FfiConverterString.INSTANCE.lower(requestPayloadB64), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
    }

    /**
     * Like identityRequestVerify, it signals failure only by throwing CryptoException. Here the
     * signature comes first and the key second, the reverse of identityRequestVerify.
     * canonicalBody and pubkeyProof are both byte arrays and must not be exchanged.
     */
    public static final void marketSignatureVerify(byte[] signature, String theirIdKeyHex, byte[] canonicalBody, byte[] pubkeyProof) {
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_market_signature_verify(FfiConverterByteArray.INSTANCE.lower(signature), FfiConverterString.INSTANCE.lower(theirIdKeyHex), FfiConverterByteArray.INSTANCE.lower(canonicalBody), FfiConverterByteArray.INSTANCE.lower(pubkeyProof), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
    }

    /**
     * Takes no arguments and lifts the native 32-bit result through FfiConverterUInt into a Java
     * int. It uses the null handler, so a failure is never reported as CryptoException, though a
     * panic still becomes InternalException.
     */
    public static final int maxPayloadBytes() {
        FfiConverterUInt ffiConverterUInt = FfiConverterUInt.INSTANCE;
        UniffiNullRustCallStatusErrorHandler uniffiNullRustCallStatusErrorHandler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        int uniffi_relay_crypto_fn_func_max_payload_bytes = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_max_payload_bytes(uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterUInt.lift_OGnWXxg(uniffi_relay_crypto_fn_func_max_payload_bytes);
    }

    /**
     * Lowers key, then pinResponse, both as byte arrays, and returns the lifted bytes; a native
     * rejection surfaces as CryptoException and nothing is returned.
     */
    public static final byte[] pinOpen(byte[] key, byte[] pinResponse) {
        FfiConverterByteArray ffiConverterByteArray = FfiConverterByteArray.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_pin_open = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_pin_open(ffiConverterByteArray.lower(key), ffiConverterByteArray.lower(pinResponse), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterByteArray.lift(uniffi_relay_crypto_fn_func_pin_open);
    }

    /**
     * memoryCost, timeCost and parallelism each cross as 32-bit values through FfiConverterUInt,
     * in that order between key and secret. All three are plain ints, so a swapped pair compiles
     * silently. The sealed bytes are returned after the status check.
     */
    public static final byte[] pinSeal_G2O0Dqo(byte[] key, int memoryCost, int timeCost, int parallelism, byte[] secret) {
        FfiConverterByteArray ffiConverterByteArray = FfiConverterByteArray.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_pin_seal = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_pin_seal(ffiConverterByteArray.lower(key), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(memoryCost), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(timeCost), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(parallelism), ffiConverterByteArray.lower(secret), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterByteArray.lift(uniffi_relay_crypto_fn_func_pin_seal);
    }

    /**
     * Lowers both PublicIdentity values with FfiConverterTypePublicIdentity in the order given and
     * lifts the resulting string. It uses the null handler, so it never throws CryptoException,
     * though a panic still surfaces as InternalException.
     */
    public static final String safetyNumber(PublicIdentity first, PublicIdentity second) {
        FfiConverterString ffiConverterString = FfiConverterString.INSTANCE;
        UniffiNullRustCallStatusErrorHandler uniffiNullRustCallStatusErrorHandler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_safety_number = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_safety_number(FfiConverterTypePublicIdentity.INSTANCE.lower(first), FfiConverterTypePublicIdentity.INSTANCE.lower(second), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterString.lift(uniffi_relay_crypto_fn_func_safety_number);
    }

    /**
     * difficulty and count are lowered through FfiConverterUInt, and the native result is lifted
     * by FfiConverterSequenceString into a List of strings. A native error surfaces as
     * CryptoException before any list is built.
     */
    public static final List<String> solvePuzzles_BltQuoY(String challenge, int difficulty, int count) {
        FfiConverterSequenceString ffiConverterSequenceString = FfiConverterSequenceString.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_solve_puzzles = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_solve_puzzles(FfiConverterString.INSTANCE.lower(challenge), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(difficulty), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(count), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterSequenceString.lift(uniffi_relay_crypto_fn_func_solve_puzzles);
    }

    /**
     * Sends masterKey as one byte array and returns the byte array the native side derives from
     * it; a native error surfaces as CryptoException.
     */
    public static final byte[] spiritPinKey(byte[] masterKey) {
        FfiConverterByteArray ffiConverterByteArray = FfiConverterByteArray.INSTANCE;
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        RustBuffer.ByValue uniffi_relay_crypto_fn_func_spirit_pin_key = UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_spirit_pin_key(ffiConverterByteArray.lower(masterKey), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
        return ffiConverterByteArray.lift(uniffi_relay_crypto_fn_func_spirit_pin_key);
    }

    /**
     * Another throw-or-return check: a normal return means the native side accepted the ticket.
     * spentTicketPublics crosses as one byte array, not as a list.
     */
    public static final void ticketVerify(byte[] ticket, byte[] spentTicketPublics) {
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_ticket_verify(FfiConverterByteArray.INSTANCE.lower(ticket), FfiConverterByteArray.INSTANCE.lower(spentTicketPublics), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
    }

    /**
     * Compares each native entry point's checksum, masked to its low 16 bits, against a fixed
     * expected value. It throws RuntimeException on the first mismatch, and since every message is
     * the same, the message does not say which entry point failed. The checks cover the free
     * functions first, then object methods, then constructors. Every free function that the
     * wrappers in this class call has a check here.
     */
    static final void uniffiCheckApiChecksums(IntegrityCheckingUniffiLib integrityCheckingUniffiLib) {
        // Only the low 16 bits are compared. For example, a native return of 131019 masks to
        // 131019 & 65535 = 65483 and passes, just as 65483 itself would.
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_attachment_blob_len() & 65535) != 65483) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_backup_recovery_kek() & 65535) != 56661) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_chat_lock_generate() & 65535) != 32905) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_chat_lock_key_id() & 65535) != 56090) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_chat_lock_open() & 65535) != 42743) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_chat_lock_seal() & 65535) != 58288) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_contact_fingerprint() & 65535) != 44803) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_identity_request_verify() & 65535) != 20245) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_market_signature_verify() & 65535) != 21829) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_max_payload_bytes() & 65535) != 55540) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_pin_open() & 65535) != 56057) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_pin_seal() & 65535) != 39050) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_safety_number() & 65535) != 16917) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_solve_puzzles() & 65535) != 20142) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_spirit_pin_key() & 65535) != 46749) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_ticket_verify() & 65535) != 28709) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_func_update_manifest_verify() & 65535) != 9756) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        // Method checksums for the object types start here. Their wrappers are not among this
        // class's static functions, but they are checked in the same pass.
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_attachmentdecryptor_finish() & 65535) != 15740) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_attachmentdecryptor_push() & 65535) != 30305) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_attachmentencryptor_finish() & 65535) != 32222) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_attachmentencryptor_header() & 65535) != 26511) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_attachmentencryptor_key() & 65535) != 11757) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_attachmentencryptor_push() & 65535) != 35347) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_backupkey_export_wrapped() & 65535) != 61713) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_backupkey_locator() & 65535) != 12043) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_backupkey_open() & 65535) != 41436) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_backupkey_seal() & 65535) != 56104) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_backupkey_write_secret() & 65535) != 38798) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptoaccount_accept_session() & 65535) != 51956) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptoaccount_export_state() & 65535) != 10760) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptoaccount_public_identity() & 65535) != 31986) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptoaccount_publish_prekeys() & 65535) != 56249) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptoaccount_rotate_fallback_prekey() & 65535) != 24976) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptoaccount_sign_identity_request() & 65535) != 13841) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptoaccount_start_session() & 65535) != 28596) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptosession_decrypt() & 65535) != 57909) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptosession_encrypt() & 65535) != 22418) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_cryptosession_export_state() & 65535) != 51489) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_inboundenvelope_body() & 65535) != 55190) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_inboundenvelope_claimed_sender_curve25519() & 65535) != 27467) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_inboundenvelope_id() & 65535) != 31542) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_inboundenvelope_is_session_setup() & 65535) != 32383) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_outboundenvelope_body() & 65535) != 63137) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_outboundenvelope_id() & 65535) != 57678) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_ticketblinding_blinded_message() & 65535) != 2911) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_ticketblinding_export_state() & 65535) != 60875) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_method_ticketblinding_finalize() & 65535) != 7067) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        // Constructor checksums follow, one for each named constructor; a type with two
        // constructors, such as backupkey_derive and backupkey_restore_wrapped, gets two checks.
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_attachmentdecryptor_new() & 65535) != 63654) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_attachmentencryptor_new() & 65535) != 40244) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_backupkey_derive() & 65535) != 28914) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_backupkey_restore_wrapped() & 65535) != 30393) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_cryptoaccount_generate() & 65535) != 54295) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_cryptoaccount_restore() & 65535) != 19297) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_cryptosession_restore() & 65535) != 42719) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_inboundenvelope_from_wire() & 65535) != 50041) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_ticketblinding_new() & 65535) != 40248) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
        if ((integrityCheckingUniffiLib.uniffi_relay_crypto_checksum_constructor_ticketblinding_resume() & 65535) != 52002) {
            throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
        }
    }

    /**
     * Turns the status that a native call wrote into either a normal return or an exception.
     * Success returns at once. A declared error is converted by the handler from error_buf. A
     * panic becomes InternalException, carrying the panic text if error_buf is non-empty or a
     * fixed text otherwise. Any other code becomes InternalException naming that code; for
     * example, code 7 gives a message ending in 7.
     */
    static final <E extends Exception> void uniffiCheckCallStatus(UniffiRustCallStatusErrorHandler<E> uniffiRustCallStatusErrorHandler, UniffiRustCallStatus uniffiRustCallStatus) {
        try {
            if (uniffiRustCallStatus.isSuccess()) {
                return;
            }
            if (uniffiRustCallStatus.isError()) {
                // The handler's lift returns the exception rather than raising it, so this throw
                // is what raises it; because E may be a checked type, the catch below is needed.
                throw uniffiRustCallStatusErrorHandler.lift(uniffiRustCallStatus.error_buf);
            }
            if (uniffiRustCallStatus.isPanic()) {
                // A zero-length error_buf carries no message, so it is not lifted and the fixed
                // text below is used instead.
                if (uniffiRustCallStatus.error_buf.len > 0) {
                    throw new InternalException(FfiConverterString.INSTANCE.lift(uniffiRustCallStatus.error_buf));
                }
                throw new InternalException("Rust panic");
            }
            // Reached only when none of the three status checks matched, so the raw code is put
            // into the message.
            throw new InternalException("Unknown rust call status: " + uniffiRustCallStatus.code);
        } catch (Throwable e) {
            // Catches everything thrown in the try, including the exceptions built above, and
            // rethrows the very same object through sneakyThrow. A checked E therefore needs no
            // throws clause, and nothing is wrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * Compares the native library's reported contract version with 30 and throws RuntimeException
     * for any other value, so a library built against a different contract fails with this message
     * instead of being called.
     */
    static final void uniffiCheckContractApiVersion(IntegrityCheckingUniffiLib integrityCheckingUniffiLib) {
        if (30 != integrityCheckingUniffiLib.ffi_relay_crypto_uniffi_contract_version()) {
            throw new RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project");
        }
    }

    /**
     * Initializes IntegrityCheckingUniffiLib before UniffiLib. Calling this early forces both
     * library objects to initialize at this point rather than on the first wrapper call, so any
     * load failure shows up here.
     */
    public static final void uniffiEnsureInitialized() {
        IntegrityCheckingUniffiLib.INSTANCE.ensureInitialized$crypto_native();
        UniffiLib.INSTANCE.ensureInitialized$crypto_native();
    }

    /**
     * Runs call with a fresh status and checks that status with the null handler. The result of
     * call is returned only after the check passes, the same pattern the wrappers above write out
     * inline.
     */
    private static final <U> U uniffiRustCall(Function1<? super UniffiRustCallStatus, ? extends U> call) {
        UniffiNullRustCallStatusErrorHandler uniffiNullRustCallStatusErrorHandler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        U invoke = call.invoke(uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus);
        return invoke;
    }

    /**
     * Same as uniffiRustCall, except that the caller chooses the handler, so declared errors
     * surface as that handler's exception type.
     */
    private static final <U, E extends Exception> U uniffiRustCallWithError(UniffiRustCallStatusErrorHandler<E> errorHandler, Function1<? super UniffiRustCallStatus, ? extends U> call) {
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        U invoke = call.invoke(uniffiRustCallStatus);
        uniffiCheckCallStatus(errorHandler, uniffiRustCallStatus);
        return invoke;
    }

    /**
     * Used when native code calls into Java. makeCall produces the value and writeReturn stores it
     * for the native side. If either one throws an Exception, the failure is written into the
     * status instead of propagating, and on success the status is left as the caller set it.
     */
    public static final <T> void uniffiTraitInterfaceCall(UniffiRustCallStatus uniffiRustCallStatus, Function0<? extends T> makeCall, Function1<? super T, Unit> writeReturn) {
        try {
            // writeReturn sees a value only if makeCall completed. Errors and other Throwables
            // that are not Exceptions are not caught here and propagate to the caller.
            writeReturn.invoke(makeCall.invoke());
        } catch (Exception exc) {
            // Reports the stack trace back to Rust as an unexpected error.
            String stackTrace;
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                exc.printStackTrace(printWriter);
                printWriter.flush();
                stackTrace = stringWriter.toString();
            } catch (Throwable ignored) {
                // If rendering the stack trace itself fails, the message falls back to an empty
                // string, so the status is still set below.
                stackTrace = "";
            }
            // Sets code 2 and stores the trace as a lowered string in error_buf. Nothing is
            // thrown, so the native caller learns of the failure only through this status.
            uniffiRustCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR;
            uniffiRustCallStatus.error_buf = FfiConverterString.INSTANCE.lower(stackTrace);
        }
    }

    /**
     * On success, passes the value from makeCall to writeReturn and returns normally; lowerError
     * is not used on that path.
     */
    public static final <T, E extends Throwable> void uniffiTraitInterfaceCallWithError(UniffiRustCallStatus uniffiRustCallStatus, Function0<? extends T> makeCall, Function1<? super T, Unit> writeReturn, Function1<? super E, Unit> lowerError) {
        try {
            writeReturn.invoke(makeCall.invoke());
            return;
        } catch (Exception exc) {
            throw new UnsupportedOperationException("This function has a reified type parameter and thus can only be inlined at compilation time, not called directly.");
        }
    }

    /**
     * A throw-or-return check on three byte arrays lowered in the order signature, pubkey, data; a
     * normal return means the native side accepted them, and a rejection surfaces as
     * CryptoException.
     */
    public static final void updateManifestVerify(byte[] signature, byte[] pubkey, byte[] data) {
        UniffiRustCallStatusErrorHandler<CryptoException> uniffiRustCallStatusErrorHandler = CryptoException.ErrorHandler;
        UniffiRustCallStatus uniffiRustCallStatus = new UniffiRustCallStatus();
        UniffiLib.INSTANCE.uniffi_relay_crypto_fn_func_update_manifest_verify(FfiConverterByteArray.INSTANCE.lower(signature), FfiConverterByteArray.INSTANCE.lower(pubkey), FfiConverterByteArray.INSTANCE.lower(data), uniffiRustCallStatus);
        uniffiCheckCallStatus(uniffiRustCallStatusErrorHandler, uniffiRustCallStatus);
    }

    /**
     * Runs block on disposable and always calls destroy afterwards, whether block returns or
     * throws. The result of block, or the exception it threw, is what the caller sees.
     */
    public static final <T extends Disposable, R> R use(T disposable, Function1<? super T, ? extends R> block) {
        try {
            return (R) block.invoke(disposable);
        } finally {
            // A null disposable is allowed: block still runs, and only the destroy step is
            // skipped.
            if (disposable != null) {
                try {
                    // Any Throwable from destroy is swallowed, so a cleanup failure can never
                    // replace the block's result or its exception.
                    disposable.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged even
        // when it is a checked exception. The RuntimeException return type exists only so callers
        // can write throw sneakyThrow(e); the method never actually returns.
        throw (T) thrown;
    }
}

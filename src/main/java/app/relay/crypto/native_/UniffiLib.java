/*
 * Binds the relay_crypto native library to Java through JNA direct mapping and exposes it as the
 * single object INSTANCE. The static initializer creates INSTANCE, prepares a lazily built
 * cleaner, then calls Native.register, which links every native method below to the library symbol
 * of the same name. If loading fails, the first access to the class throws, and later accesses
 * fail with NoClassDefFoundError. The calls fall into families: RustBuffer management, future
 * cancel, complete, free and poll per result type, and clone, constructor and free functions for
 * long object handles. The rest are top-level functions and per-object methods that take a handle
 * first.
 */
package app.relay.crypto.native_;

import com.sun.jna.Native;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * JNA library singleton that registers the FFI surface for global functions,
 * constructors, cleaners and shared runtime entry points.
 */
public final class UniffiLib {
    /**
     * The private constructor keeps this the only instance, and reading this field is what runs
     * the static block that loads the library.
     */
    public static final UniffiLib INSTANCE;
    /**
     * SynchronizedLazyImpl runs its initializer at most once even when threads race on the first
     * call, so every caller of getCLEANER shares one UniffiCleaner; lazy makes one that locks on
     * itself.
     */
    private static final Lazy<UniffiCleaner> cleanerDelegate;

    static {
        UniffiLib uniffiLib = new UniffiLib();
        INSTANCE = uniffiLib;
        cleanerDelegate = LazyKt.lazy(UniffiLib::cleanerDelegate$lambda$0);
        // findLibraryName resolves what to load from the base name relay_crypto. Native.register
        // binds each native method here by its Java name, and the declared parameter types decide
        // the conversions JNA performs.
        Native.register(UniffiLib.class, Relay_cryptoKt.findLibraryName("relay_crypto"));
    }

    private UniffiLib() {
    }

    /**
     * The empty body still does work through its call site: reaching INSTANCE to invoke it runs
     * the static initializer, so the library loads then rather than at the first native call.
     */
    public final void ensureInitialized$crypto_native() {
    }

    /**
     * The first call builds the cleaner through cleanerDelegate$lambda$0, which asks
     * Relay_cryptoKt.create for one from UniffiCleaner.Companion; later calls return that same
     * object.
     */
    public final UniffiCleaner getCLEANER$crypto_native() {
        return cleanerDelegate.getValue();
    }

    private static final UniffiCleaner cleanerDelegate$lambda$0() {
        return Relay_cryptoKt.create(UniffiCleaner.COMPANION);
    }

    /**
     * All cancel variants share one signature and differ only in the symbol they bind to; none
     * takes a call status, so a failure cannot be reported through them.
     */
    public final native void ffi_relay_crypto_rust_future_cancel_f32(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_f64(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_i16(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_i32(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_i64(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_i8(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_rust_buffer(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_u16(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_u32(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_u64(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_u8(long handle);

    public final native void ffi_relay_crypto_rust_future_cancel_void(long handle);

    /**
     * Each complete variant fills the call status and returns the result as its declared Java
     * type, so the value is usable only when the status shows success. Unsigned results keep their
     * bits: u8, u16 and u32 arrive as int and u64 as long, so a u32 of 4294967295 reads as -1 and
     * a u64 of 2^63 reads as Long.MIN_VALUE.
     */
    public final native float ffi_relay_crypto_rust_future_complete_f32(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native double ffi_relay_crypto_rust_future_complete_f64(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native short ffi_relay_crypto_rust_future_complete_i16(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native int ffi_relay_crypto_rust_future_complete_i32(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long ffi_relay_crypto_rust_future_complete_i64(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native byte ffi_relay_crypto_rust_future_complete_i8(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * The struct comes back by value, but the bytes it points to stay in native memory until they
     * are released, as the error handler does through RustBuffer.Companion.
     */
    public final native RustBuffer.ByValue ffi_relay_crypto_rust_future_complete_rust_buffer(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native int ffi_relay_crypto_rust_future_complete_u16(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native int ffi_relay_crypto_rust_future_complete_u32(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long ffi_relay_crypto_rust_future_complete_u64(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native int ffi_relay_crypto_rust_future_complete_u8(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * Even with no result, complete_void takes a status, since that status is the only way a
     * failed future's error can reach the caller.
     */
    public final native void ffi_relay_crypto_rust_future_complete_void(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * Free variants take only the handle and return nothing, so, like cancel, they have no error
     * channel.
     */
    public final native void ffi_relay_crypto_rust_future_free_f32(long handle);

    public final native void ffi_relay_crypto_rust_future_free_f64(long handle);

    public final native void ffi_relay_crypto_rust_future_free_i16(long handle);

    public final native void ffi_relay_crypto_rust_future_free_i32(long handle);

    public final native void ffi_relay_crypto_rust_future_free_i64(long handle);

    public final native void ffi_relay_crypto_rust_future_free_i8(long handle);

    public final native void ffi_relay_crypto_rust_future_free_rust_buffer(long handle);

    public final native void ffi_relay_crypto_rust_future_free_u16(long handle);

    public final native void ffi_relay_crypto_rust_future_free_u32(long handle);

    public final native void ffi_relay_crypto_rust_future_free_u64(long handle);

    public final native void ffi_relay_crypto_rust_future_free_u8(long handle);

    public final native void ffi_relay_crypto_rust_future_free_void(long handle);

    /**
     * callbackData is an opaque long that the native side can pass back as the data argument of
     * UniffiRustFutureContinuationCallback.callback, along with a poll result byte. JNA keeps a
     * callback's native stub alive only while the Java object is reachable, so the caller must
     * hold a strong reference to it until it fires.
     */
    public final native void ffi_relay_crypto_rust_future_poll_f32(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_f64(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_i16(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_i32(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_i64(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_i8(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_rust_buffer(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_u16(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_u32(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_u64(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_u8(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    public final native void ffi_relay_crypto_rust_future_poll_void(long handle, UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallback, long callbackData);

    /**
     * Because RustBuffer.ByValue is used, JNA passes and returns the buffer struct itself rather
     * than a pointer to it; every buffer call may fail through the status.
     */
    public final native RustBuffer.ByValue ffi_relay_crypto_rustbuffer_alloc(long size, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void ffi_relay_crypto_rustbuffer_free(RustBuffer.ByValue buffer, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue ffi_relay_crypto_rustbuffer_from_bytes(ForeignBytes.ByValue bytes, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * The argument is a copy of the caller's struct, so the native side cannot update it in place;
     * callers go on with the returned struct.
     */
    public final native RustBuffer.ByValue ffi_relay_crypto_rustbuffer_reserve(RustBuffer.ByValue buffer, long additional, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * Object handles are plain longs, so nothing in Java ties a handle to its type: a
     * cryptosession handle passed to a backupkey function compiles and reaches native code
     * unchanged. Clone functions produce a new long from an existing one.
     */
    public final native long uniffi_relay_crypto_fn_clone_attachmentdecryptor(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_clone_attachmentencryptor(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_clone_backupkey(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_clone_cryptoaccount(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_clone_cryptosession(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_clone_inboundenvelope(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_clone_outboundenvelope(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_clone_ticketblinding(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * Constructors return a new handle as a long; their first, second and later arguments are
     * buffers or plain numbers whose order must match the native signature, since direct mapping
     * does not check it. cryptoaccount_generate takes nothing but the status.
     */
    public final native long uniffi_relay_crypto_fn_constructor_attachmentdecryptor_new(RustBuffer.ByValue first, RustBuffer.ByValue second, long third, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_attachmentencryptor_new(long first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_backupkey_derive(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_backupkey_restore_wrapped(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_cryptoaccount_generate(UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_cryptoaccount_restore(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_cryptosession_restore(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_inboundenvelope_from_wire(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_ticketblinding_new(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_constructor_ticketblinding_resume(RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * Unlike the future free functions, these take a status, so a failed release can be reported.
     */
    public final native void uniffi_relay_crypto_fn_free_attachmentdecryptor(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_free_attachmentencryptor(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_free_backupkey(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_free_cryptoaccount(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_free_cryptosession(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_free_inboundenvelope(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_free_outboundenvelope(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_free_ticketblinding(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * attachment_blob_len maps a long to a long with no buffers involved, and max_payload_bytes
     * takes nothing but the status.
     */
    public final native long uniffi_relay_crypto_fn_func_attachment_blob_len(long first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_backup_recovery_kek(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_generate(UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_key_id(RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_open(RustBuffer.ByValue first, RustBuffer.ByValue second, RustBuffer.ByValue third, RustBuffer.ByValue fourth, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_chat_lock_seal(RustBuffer.ByValue first, RustBuffer.ByValue second, RustBuffer.ByValue third, RustBuffer.ByValue fourth, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_contact_fingerprint(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * The void functions return nothing, so the call status is their only output: a failed check
     * shows only in the status, and a caller that ignores it sees every input as passing.
     */
    public final native void uniffi_relay_crypto_fn_func_identity_request_verify(RustBuffer.ByValue first, RustBuffer.ByValue second, RustBuffer.ByValue third, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_func_market_signature_verify(RustBuffer.ByValue first, RustBuffer.ByValue second, RustBuffer.ByValue third, RustBuffer.ByValue fourth, UniffiRustCallStatus uniffiRustCallStatus);

    public final native int uniffi_relay_crypto_fn_func_max_payload_bytes(UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_pin_open(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * The three int arguments sit between the two buffers, and JNA passes them in declared order
     * without checking them against the native side.
     */
    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_pin_seal(RustBuffer.ByValue first, int second, int third, int fourth, RustBuffer.ByValue fifth, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_safety_number(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * Like every buffer result here, the returned struct points at native memory that must be
     * released.
     */
    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_solve_puzzles(RustBuffer.ByValue first, int second, int third, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_func_spirit_pin_key(RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_func_ticket_verify(RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native void uniffi_relay_crypto_fn_func_update_manifest_verify(RustBuffer.ByValue first, RustBuffer.ByValue second, RustBuffer.ByValue third, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * Methods take the object's handle first; decryptor finish returns nothing, so its status
     * alone reports a failed finish, while the encryptor's finish returns a buffer.
     */
    public final native void uniffi_relay_crypto_fn_method_attachmentdecryptor_finish(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_attachmentdecryptor_push(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_attachmentencryptor_finish(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_attachmentencryptor_header(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_attachmentencryptor_key(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_attachmentencryptor_push(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_backupkey_export_wrapped(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_backupkey_locator(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_backupkey_open(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_backupkey_seal(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_backupkey_write_secret(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptoaccount_accept_session(long handle, long first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptoaccount_export_state(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptoaccount_public_identity(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptoaccount_publish_prekeys(long handle, int first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptoaccount_rotate_fallback_prekey(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptoaccount_sign_identity_request(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * start_session and cryptosession_encrypt return a long instead of a buffer, and
     * cryptosession_decrypt takes a long argument; as raw 64-bit values, nothing in Java checks
     * what they refer to.
     */
    public final native long uniffi_relay_crypto_fn_method_cryptoaccount_start_session(long handle, RustBuffer.ByValue first, RustBuffer.ByValue second, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptosession_decrypt(long handle, long first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native long uniffi_relay_crypto_fn_method_cryptosession_encrypt(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_cryptosession_export_state(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_inboundenvelope_body(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_inboundenvelope_claimed_sender_curve25519(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_inboundenvelope_id(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * A byte rather than a Java boolean comes back, so the wrapper must turn it into a boolean
     * itself.
     */
    public final native byte uniffi_relay_crypto_fn_method_inboundenvelope_is_session_setup(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_outboundenvelope_body(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_outboundenvelope_id(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_ticketblinding_blinded_message(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_ticketblinding_export_state(long handle, UniffiRustCallStatus uniffiRustCallStatus);

    /**
     * finalize takes a buffer besides the handle, while export_state and blinded_message need only
     * the handle.
     */
    public final native RustBuffer.ByValue uniffi_relay_crypto_fn_method_ticketblinding_finalize(long handle, RustBuffer.ByValue first, UniffiRustCallStatus uniffiRustCallStatus);
}

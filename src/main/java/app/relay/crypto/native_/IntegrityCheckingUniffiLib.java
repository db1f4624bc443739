/*
 * Declares one native function per constructor, function and method of the relay_crypto library,
 * each returning an int checksum, plus one returning the contract version. The static initializer
 * binds them to the library with JNA direct mapping and then hands INSTANCE to the
 * contract-version check and the checksum check. If registration or either check throws, class
 * initialization fails, and later uses of the class fail with it. ensureInitialized has an empty
 * body; reaching it is enough, because touching the class runs the static block.
 */
package app.relay.crypto.native_;

import com.sun.jna.Native;

public final class IntegrityCheckingUniffiLib {
    /**
     * Assigned in the static block before registration, so the check routines receive a non-null
     * instance.
     */
    public static final IntegrityCheckingUniffiLib INSTANCE;

    /**
     * Native.register binds each method to the exported symbol of the same name, so renaming a
     * Java method here breaks its binding.
     */
    public final native int uniffi_relay_crypto_checksum_constructor_attachmentdecryptor_new();

    public final native int uniffi_relay_crypto_checksum_constructor_attachmentencryptor_new();

    public final native int uniffi_relay_crypto_checksum_constructor_backupkey_derive();

    public final native int uniffi_relay_crypto_checksum_constructor_backupkey_restore_wrapped();

    public final native int uniffi_relay_crypto_checksum_constructor_cryptoaccount_generate();

    public final native int uniffi_relay_crypto_checksum_constructor_cryptoaccount_restore();

    public final native int uniffi_relay_crypto_checksum_constructor_cryptosession_restore();

    public final native int uniffi_relay_crypto_checksum_constructor_inboundenvelope_from_wire();

    public final native int uniffi_relay_crypto_checksum_constructor_ticketblinding_new();

    public final native int uniffi_relay_crypto_checksum_constructor_ticketblinding_resume();

    public final native int uniffi_relay_crypto_checksum_func_attachment_blob_len();

    public final native int uniffi_relay_crypto_checksum_func_backup_recovery_kek();

    public final native int uniffi_relay_crypto_checksum_func_chat_lock_generate();

    public final native int uniffi_relay_crypto_checksum_func_chat_lock_key_id();

    public final native int uniffi_relay_crypto_checksum_func_chat_lock_open();

    public final native int uniffi_relay_crypto_checksum_func_chat_lock_seal();

    public final native int uniffi_relay_crypto_checksum_func_contact_fingerprint();

    public final native int uniffi_relay_crypto_checksum_func_identity_request_verify();

    public final native int uniffi_relay_crypto_checksum_func_market_signature_verify();

    public final native int uniffi_relay_crypto_checksum_func_max_payload_bytes();

    public final native int uniffi_relay_crypto_checksum_func_pin_open();

    public final native int uniffi_relay_crypto_checksum_func_pin_seal();

    public final native int uniffi_relay_crypto_checksum_func_safety_number();

    public final native int uniffi_relay_crypto_checksum_func_solve_puzzles();

    public final native int uniffi_relay_crypto_checksum_func_spirit_pin_key();

    public final native int uniffi_relay_crypto_checksum_func_ticket_verify();

    public final native int uniffi_relay_crypto_checksum_func_update_manifest_verify();

    public final native int uniffi_relay_crypto_checksum_method_attachmentdecryptor_finish();

    public final native int uniffi_relay_crypto_checksum_method_attachmentdecryptor_push();

    public final native int uniffi_relay_crypto_checksum_method_attachmentencryptor_finish();

    public final native int uniffi_relay_crypto_checksum_method_attachmentencryptor_header();

    public final native int uniffi_relay_crypto_checksum_method_attachmentencryptor_key();

    public final native int uniffi_relay_crypto_checksum_method_attachmentencryptor_push();

    public final native int uniffi_relay_crypto_checksum_method_backupkey_export_wrapped();

    public final native int uniffi_relay_crypto_checksum_method_backupkey_locator();

    public final native int uniffi_relay_crypto_checksum_method_backupkey_open();

    public final native int uniffi_relay_crypto_checksum_method_backupkey_seal();

    public final native int uniffi_relay_crypto_checksum_method_backupkey_write_secret();

    public final native int uniffi_relay_crypto_checksum_method_cryptoaccount_accept_session();

    public final native int uniffi_relay_crypto_checksum_method_cryptoaccount_export_state();

    public final native int uniffi_relay_crypto_checksum_method_cryptoaccount_public_identity();

    public final native int uniffi_relay_crypto_checksum_method_cryptoaccount_publish_prekeys();

    public final native int uniffi_relay_crypto_checksum_method_cryptoaccount_rotate_fallback_prekey();

    public final native int uniffi_relay_crypto_checksum_method_cryptoaccount_sign_identity_request();

    public final native int uniffi_relay_crypto_checksum_method_cryptoaccount_start_session();

    public final native int uniffi_relay_crypto_checksum_method_cryptosession_decrypt();

    public final native int uniffi_relay_crypto_checksum_method_cryptosession_encrypt();

    public final native int uniffi_relay_crypto_checksum_method_cryptosession_export_state();

    public final native int uniffi_relay_crypto_checksum_method_inboundenvelope_body();

    public final native int uniffi_relay_crypto_checksum_method_inboundenvelope_claimed_sender_curve25519();

    public final native int uniffi_relay_crypto_checksum_method_inboundenvelope_id();

    public final native int uniffi_relay_crypto_checksum_method_inboundenvelope_is_session_setup();

    public final native int uniffi_relay_crypto_checksum_method_outboundenvelope_body();

    public final native int uniffi_relay_crypto_checksum_method_outboundenvelope_id();

    public final native int uniffi_relay_crypto_checksum_method_ticketblinding_blinded_message();

    public final native int uniffi_relay_crypto_checksum_method_ticketblinding_export_state();

    public final native int uniffi_relay_crypto_checksum_method_ticketblinding_finalize();

    /**
     * Read by uniffiCheckContractApiVersion in the static block, separately from the per-item
     * checksums.
     */
    public final native int ffi_relay_crypto_uniffi_contract_version();

    /**
     * Private, so the only instance is INSTANCE.
     */
    private IntegrityCheckingUniffiLib() {
    }

    /**
     * Needs no body: by the time a caller reaches this method through INSTANCE, class
     * initialization has already run the registration and checks.
     */
    public final void ensureInitialized$crypto_native() {
    }

    static {
        // Built before registration because both check routines take the instance as their
        // argument.
        INSTANCE = new IntegrityCheckingUniffiLib();
        // Must precede the checks: the checks call these native methods, which have no binding
        // until registration.
        Native.register(IntegrityCheckingUniffiLib.class, Relay_cryptoKt.findLibraryName("relay_crypto"));
        Relay_cryptoKt.uniffiCheckContractApiVersion(INSTANCE);
        // Runs only after the contract-version check returns, so checksums are compared only
        // against a library that passed the version check.
        Relay_cryptoKt.uniffiCheckApiChecksums(INSTANCE);
    }
}

/*
 * Local stand-in for the app's native crypto library relay_crypto: attachment streams, backup
 * keys, chat-lock sealed boxes, PIN sealing, derived keys, blind-signature tickets and puzzles.
 *
 * Attachment blob = header(16: "RAT1" || random nonce base(12)) || chunks; the plaintext is cut
 * into 64 KiB chunks, each AES-256-GCM under a random file key with nonce = base XOR chunk index
 * (last 4 bytes) and AAD = header || final flag; the last chunk (0..65535 bytes) is flagged final,
 * so blob length = 16 + n + 16 * (n / 65536 + 1). The digest is SHA-256 of the whole blob.
 *
 * Tickets follow RFC 9474 RSABSSA-SHA384-PSS-Randomized: ticket = prefix(32) || message ||
 * signature(modulus size), the signature being RSASSA-PSS (SHA-384, MGF1-SHA-384, salt 48) over
 * prefix || message.
 */
#include "relay_crypto.h"

#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHUNK 65536

/* ---- attachments ---- */

typedef struct {
    Obj o;
    uint8_t key[32], header[16], want[32];
    uint8_t *chunk;           /* pending plaintext (encryptor) or ciphertext (decryptor) */
    size_t chunk_n;
    uint32_t index;
    uint64_t blob, seen, full; /* decryptor: expected blob size, bytes seen, full chunks */
    size_t last;              /* decryptor: plaintext size of the final chunk */
    EVP_MD_CTX *digest;
    int done, bad;
} Stream;

static void drop_stream(Obj *o)
{
    Stream *s = (Stream *)o;
    wipe(s->chunk, CHUNK + 16);
    free(s->chunk);
    EVP_MD_CTX_free(s->digest);
}

static Stream *stream_new(int type)
{
    Stream *s = obj_new(sizeof *s, type, drop_stream);
    s->chunk = malloc(CHUNK + 16);
    s->digest = EVP_MD_CTX_new();
    if (!s->chunk || !s->digest || EVP_DigestInit_ex(s->digest, EVP_sha256(), NULL) != 1) s->bad = 1;
    return s;
}

static int chunk_crypt(Stream *s, int seal, int final, const uint8_t *in, size_t n, uint8_t *out)
{
    uint8_t iv[12], aad[17];
    memcpy(iv, s->header + 4, 12);
    for (int i = 0; i < 4; i++) iv[8 + i] ^= (uint8_t)(s->index >> (24 - 8 * i));
    memcpy(aad, s->header, 16);
    aad[16] = (uint8_t)final;
    s->index++;
    return seal ? gcm_seal(s->key, iv, aad, 17, in, n, out) : gcm_open(s->key, iv, aad, 17, in, n, out);
}

EXPORT int64_t uniffi_relay_crypto_fn_func_attachment_blob_len(int64_t plain_len, RustCallStatus *st)
{
    uint64_t n = (uint64_t)plain_len;
    if (n > (1ULL << 60)) {
        status_error(st, E_INVALID_INPUT);
        return 0;
    }
    return (int64_t)(16 + n + 16 * (n / CHUNK + 1));
}

/* The argument is the plaintext length; the layout does not depend on it. */
EXPORT uint64_t uniffi_relay_crypto_fn_constructor_attachmentencryptor_new(int64_t plain_len, RustCallStatus *st)
{
    (void)plain_len;
    Stream *s = stream_new(T_ENCRYPTOR);
    int e = s->bad || rnd(s->key, 32) || rnd(s->header + 4, 12) ? E_INTERNAL : OK;
    memcpy(s->header, "RAT1", 4);
    if (!e && EVP_DigestUpdate(s->digest, s->header, 16) != 1) e = E_INTERNAL;
    s->blob = 16;
    return done_obj(st, e, s);
}

static RustBuffer stream_bytes(uint64_t h, size_t field, RustCallStatus *st)
{
    Stream *s = obj_enter(h, T_ENCRYPTOR, st);
    if (!s) return (RustBuffer){ 0 };
    Buf out = { 0 };
    put_bytes(&out, (uint8_t *)s + field, field == offsetof(Stream, key) ? 32 : 16);
    obj_leave(s);
    return done_buf(st, OK, &out);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_attachmentencryptor_header(uint64_t h, RustCallStatus *st)
{ return stream_bytes(h, offsetof(Stream, header), st); }
EXPORT RustBuffer uniffi_relay_crypto_fn_method_attachmentencryptor_key(uint64_t h, RustCallStatus *st)
{ return stream_bytes(h, offsetof(Stream, key), st); }

/* Seals every full chunk; the rest waits for finish, which seals it as the final chunk (the tail). */
static int encrypt_chunk(Stream *s, int final, Buf *out)
{
    size_t at = out->n;
    uint8_t *ct = buf_extend(out, s->chunk_n + 16);
    int e = chunk_crypt(s, 1, final, s->chunk, s->chunk_n, ct);
    if (!e && EVP_DigestUpdate(s->digest, out->p + at, s->chunk_n + 16) != 1) e = E_INTERNAL;
    s->blob += s->chunk_n + 16;
    s->chunk_n = 0;
    return e;
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_attachmentencryptor_push(uint64_t h, RustBuffer plaintext, RustCallStatus *st)
{
    Stream *s = obj_enter(h, T_ENCRYPTOR, st);
    Buf ct = { 0 }, out = { 0 };
    Slice pt;
    int e = !s ? E_INTERNAL : s->done ? E_ENCRYPT : arg_bytes(plaintext, &pt);
    for (size_t i = 0; !e && i < pt.n;) {
        size_t take = pt.n - i < CHUNK - s->chunk_n ? pt.n - i : CHUNK - s->chunk_n;
        memcpy(s->chunk + s->chunk_n, pt.p + i, take);
        s->chunk_n += take, i += take;
        if (s->chunk_n == CHUNK) e = encrypt_chunk(s, 0, &ct);
    }
    if (!e) put_bytes(&out, ct.p, ct.n);
    buf_wipe(&ct);
    arg_free(plaintext);
    if (!s) return (RustBuffer){ 0 };
    obj_leave(s);
    return done_buf(st, e, &out);
}

/* AttachmentSealed record: tail (bytes), digest (bytes), blob length (u64). */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_attachmentencryptor_finish(uint64_t h, RustCallStatus *st)
{
    Stream *s = obj_enter(h, T_ENCRYPTOR, st);
    if (!s) return (RustBuffer){ 0 };
    Buf tail = { 0 }, out = { 0 };
    uint8_t digest[32];
    int e = s->done ? E_ENCRYPT : encrypt_chunk(s, 1, &tail);
    if (!e && EVP_DigestFinal_ex(s->digest, digest, NULL) != 1) e = E_INTERNAL;
    if (!e) put_bytes(&out, tail.p, tail.n), put_bytes(&out, digest, 32), put_u64(&out, s->blob);
    s->done = 1;
    buf_wipe(&tail);
    obj_leave(s);
    return done_buf(st, e, &out);
}

/* Arguments: file key, expected SHA-256 digest of the blob, blob size. */
EXPORT uint64_t uniffi_relay_crypto_fn_constructor_attachmentdecryptor_new(RustBuffer key, RustBuffer digest, int64_t blob_size, RustCallStatus *st)
{
    Stream *s = stream_new(T_DECRYPTOR);
    Slice k, d;
    uint64_t b = (uint64_t)blob_size - 32; /* less header and the final chunk's tag */
    int e = s->bad ? E_INTERNAL : arg_bytes(key, &k) || arg_bytes(digest, &d) || k.n != 32 || d.n != 32 ? E_INVALID_INPUT : OK;
    if (!e && (blob_size < 32 || b % (CHUNK + 16) >= CHUNK)) e = E_INVALID_INPUT;
    if (!e) {
        memcpy(s->key, k.p, 32), memcpy(s->want, d.p, 32);
        s->blob = (uint64_t)blob_size, s->full = b / (CHUNK + 16), s->last = b % (CHUNK + 16);
    }
    arg_free(key), arg_free(digest);
    return done_obj(st, e, s);
}

/* Returns the plaintext of every chunk completed by these bytes. */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_attachmentdecryptor_push(uint64_t h, RustBuffer blob, RustCallStatus *st)
{
    Stream *s = obj_enter(h, T_DECRYPTOR, st);
    Buf pt = { 0 }, out = { 0 };
    Slice in;
    int e = !s ? E_INTERNAL : arg_bytes(blob, &in);
    if (!e && (s->bad || in.n > s->blob - s->seen || EVP_DigestUpdate(s->digest, in.p, in.n) != 1)) e = E_DECRYPT;
    for (size_t i = 0; !e && i < in.n;) {
        size_t need = s->seen < 16 ? 16 - s->seen : (s->index < s->full ? CHUNK : s->last) + 16 - s->chunk_n;
        size_t take = in.n - i < need ? in.n - i : need;
        if (s->seen < 16) memcpy(s->header + s->seen, in.p + i, take);
        else memcpy(s->chunk + s->chunk_n, in.p + i, take), s->chunk_n += take;
        s->seen += take, i += take;
        if (s->seen == 16 && memcmp(s->header, "RAT1", 4)) e = E_DECRYPT;
        else if (s->seen > 16 && take == need) {
            int final = s->index == s->full;
            e = chunk_crypt(s, 0, final, s->chunk, s->chunk_n, buf_extend(&pt, s->chunk_n - 16));
            s->chunk_n = 0, s->done = final;
        }
    }
    if (s && e) s->bad = 1;
    if (!e) put_bytes(&out, pt.p, pt.n);
    buf_wipe(&pt);
    arg_free(blob);
    if (!s) return (RustBuffer){ 0 };
    obj_leave(s);
    return done_buf(st, e, &out);
}

EXPORT void uniffi_relay_crypto_fn_method_attachmentdecryptor_finish(uint64_t h, RustCallStatus *st)
{
    Stream *s = obj_enter(h, T_DECRYPTOR, st);
    if (!s) return;
    uint8_t digest[32];
    int e = s->bad || !s->done || s->seen != s->blob || EVP_DigestFinal_ex(s->digest, digest, NULL) != 1
            || memcmp(digest, s->want, 32) ? E_DECRYPT : OK;
    s->bad = 1; /* finished either way */
    obj_leave(s);
    if (e) status_error(st, e);
}

/* ---- backup key ---- */

/* master = PBKDF2-HMAC-SHA256(password, "relay-backup-v1|" + username, 100000); the rest is HKDF of it. */
typedef struct { Obj o; uint8_t master[32]; } BackupKey;

static int backup_subkey(const BackupKey *k, const char *label, uint8_t out[32])
{
    return hkdf(NULL, 0, k->master, 32, label, strlen(label), out, 32);
}

EXPORT uint64_t uniffi_relay_crypto_fn_constructor_backupkey_derive(RustBuffer username, RustBuffer password, RustCallStatus *st)
{
    BackupKey *k = obj_new(sizeof *k, T_BACKUPKEY, NULL);
    Slice user = arg_str(username), pw;
    Buf salt = { 0 };
    int e = arg_bytes(password, &pw);
    put(&salt, "relay-backup-v1|", 16), put(&salt, user.p, user.n);
    if (!e) e = pbkdf2(pw.p, pw.n, salt.p, salt.n, 100000, k->master);
    buf_wipe(&salt);
    arg_free(username), arg_free(password);
    return done_obj(st, e, k);
}

static RustBuffer backup_text(uint64_t h, const char *label, size_t n, RustCallStatus *st)
{
    BackupKey *k = obj_enter(h, T_BACKUPKEY, st);
    if (!k) return (RustBuffer){ 0 };
    uint8_t sub[32];
    Buf out = { 0 };
    int e = backup_subkey(k, label, sub);
    put_b64(&out, sub, n, 1);
    wipe(sub, 32);
    obj_leave(k);
    return done_buf(st, e, &out);
}

/* URL-safe lookup id (22 chars) and backup-server write secret (43 chars). */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_backupkey_locator(uint64_t h, RustCallStatus *st)
{ return backup_text(h, "relay-backup-locator", 16, st); }
EXPORT RustBuffer uniffi_relay_crypto_fn_method_backupkey_write_secret(uint64_t h, RustCallStatus *st)
{ return backup_text(h, "relay-backup-write", 32, st); }

/* Sealed backup = 0x01 || nonce(12) || AES-256-GCM(seal key, aad "relay-backup-v1"). */
static RustBuffer backup_crypt(uint64_t h, RustBuffer data, int seal, RustCallStatus *st)
{
    BackupKey *k = obj_enter(h, T_BACKUPKEY, st);
    uint8_t key[32], *p;
    Buf out = { 0 }, pt = { 0 };
    Slice in;
    int e = !k ? E_INTERNAL : arg_bytes(data, &in);
    if (!e) e = backup_subkey(k, "relay-backup-seal", key);
    if (!e && seal) {
        put_u32(&out, (uint32_t)(13 + in.n + 16)), put_u8(&out, 1);
        p = buf_extend(&out, 12 + in.n + 16);
        e = rnd(p, 12);
        if (!e) e = gcm_seal(key, p, "relay-backup-v1", 15, in.p, in.n, p + 12);
    } else if (!e) {
        e = in.n < 29 || in.p[0] != 1 ? E_DECRYPT
            : gcm_open(key, in.p + 1, "relay-backup-v1", 15, in.p + 13, in.n - 13, buf_extend(&pt, in.n - 29));
        if (!e) put_bytes(&out, pt.p, pt.n);
    }
    wipe(key, 32), buf_wipe(&pt);
    arg_free(data);
    if (!k) return (RustBuffer){ 0 };
    obj_leave(k);
    return done_buf(st, e, &out);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_backupkey_seal(uint64_t h, RustBuffer plaintext, RustCallStatus *st)
{ return backup_crypt(h, plaintext, 1, st); }
EXPORT RustBuffer uniffi_relay_crypto_fn_method_backupkey_open(uint64_t h, RustBuffer sealed, RustCallStatus *st)
{ return backup_crypt(h, sealed, 0, st); }

/* Wrapped = the master sealed (tag "bw1") under HKDF(device key); no newline in it. */
static int wrap_key(Slice key, uint8_t out[32])
{
    return !key.n ? E_INVALID_INPUT : hkdf(NULL, 0, key.p, key.n, "relay-backup-wrap", 17, out, 32);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_backupkey_export_wrapped(uint64_t h, RustBuffer key, RustCallStatus *st)
{
    BackupKey *k = obj_enter(h, T_BACKUPKEY, st);
    uint8_t wk[32];
    Buf out = { 0 }, master = { 0 };
    Slice in;
    int e = !k ? E_INTERNAL : arg_bytes(key, &in);
    if (!e) e = wrap_key(in, wk);
    if (!e) put(&master, k->master, 32), e = pickle_seal("bw1", (Slice){ wk, 32 }, &master, &out);
    wipe(wk, 32), buf_wipe(&master);
    arg_free(key);
    if (!k) return (RustBuffer){ 0 };
    obj_leave(k);
    return done_buf(st, e, &out);
}

EXPORT uint64_t uniffi_relay_crypto_fn_constructor_backupkey_restore_wrapped(RustBuffer wrapped, RustBuffer key, RustCallStatus *st)
{
    BackupKey *k = obj_new(sizeof *k, T_BACKUPKEY, NULL);
    uint8_t wk[32];
    Buf master = { 0 };
    Slice in;
    int e = arg_bytes(key, &in);
    if (!e) e = wrap_key(in, wk);
    if (!e) e = pickle_open("bw1", arg_str(wrapped), (Slice){ wk, 32 }, &master);
    if (!e && master.n != 32) e = E_STATE_UNREADABLE;
    if (!e) memcpy(k->master, master.p, 32);
    wipe(wk, 32), buf_wipe(&master);
    arg_free(wrapped), arg_free(key);
    return done_obj(st, e, k);
}

/* ---- chat lock: X25519 sealed box ---- */

EXPORT RustBuffer uniffi_relay_crypto_fn_func_chat_lock_generate(RustCallStatus *st)
{
    uint8_t priv[32], pub[32], id[32];
    Buf out = { 0 };
    int e = x25519_keygen(priv, pub) || sha256(pub, 32, id) ? E_INTERNAL : OK;
    put_bytes(&out, priv, 32), put_bytes(&out, pub, 32), put_bytes(&out, id, 16);
    wipe(priv, 32);
    return done_buf(st, e, &out);
}

/* Key id = the first 16 bytes of SHA-256(public key). */
EXPORT RustBuffer uniffi_relay_crypto_fn_func_chat_lock_key_id(RustBuffer pubkey, RustCallStatus *st)
{
    uint8_t id[32];
    Buf out = { 0 };
    Slice pub;
    int e = arg_bytes(pubkey, &pub) || pub.n != 32 ? E_INVALID_INPUT : sha256(pub.p, 32, id);
    if (!e) put_bytes(&out, id, 16);
    arg_free(pubkey);
    return done_buf(st, e, &out);
}

/* key = HKDF(salt eph_pub || pub, X25519 secret, "relay-chatlock-v1|" + label) */
static int lock_key(const uint8_t shared[32], const uint8_t eph[32], const uint8_t pub[32], Slice label, uint8_t key[32])
{
    uint8_t salt[64];
    Buf info = { 0 };
    memcpy(salt, eph, 32), memcpy(salt + 32, pub, 32);
    put(&info, "relay-chatlock-v1|", 18), put(&info, label.p, label.n);
    int e = hkdf(salt, 64, shared, 32, info.p, info.n, key, 32);
    buf_wipe(&info);
    return e;
}

/* Arguments: recipient public key, label, aad, plaintext; result eph_pub(32) || nonce(12) || GCM. */
EXPORT RustBuffer uniffi_relay_crypto_fn_func_chat_lock_seal(RustBuffer pubkey, RustBuffer label, RustBuffer aad, RustBuffer plaintext, RustCallStatus *st)
{
    uint8_t priv[32], eph[32], shared[32], key[32], *p;
    Slice pub, ad, pt;
    Buf out = { 0 };
    int e = arg_bytes(pubkey, &pub) || arg_bytes(aad, &ad) || arg_bytes(plaintext, &pt) || pub.n != 32 ? E_INVALID_INPUT : OK;
    if (!e) e = x25519_keygen(priv, eph);
    if (!e && x25519(priv, pub.p, shared)) e = E_INVALID_INPUT;
    if (!e) e = lock_key(shared, eph, pub.p, arg_str(label), key);
    if (!e) {
        put_u32(&out, (uint32_t)(44 + pt.n + 16)), put(&out, eph, 32);
        p = buf_extend(&out, 12 + pt.n + 16);
        e = rnd(p, 12);
        if (!e) e = gcm_seal(key, p, ad.p, ad.n, pt.p, pt.n, p + 12);
    }
    wipe(priv, 32), wipe(shared, 32), wipe(key, 32);
    arg_free(pubkey), arg_free(label), arg_free(aad), arg_free(plaintext);
    return done_buf(st, e, &out);
}

/* Arguments: secret key, label, aad, sealed box. */
EXPORT RustBuffer uniffi_relay_crypto_fn_func_chat_lock_open(RustBuffer secret, RustBuffer label, RustBuffer aad, RustBuffer sealed, RustCallStatus *st)
{
    uint8_t pub[32], shared[32], key[32];
    Slice sk, ad, in;
    Buf out = { 0 }, pt = { 0 };
    int e = arg_bytes(secret, &sk) || arg_bytes(aad, &ad) || arg_bytes(sealed, &in) || sk.n != 32 ? E_INVALID_INPUT : OK;
    if (!e) e = x25519_pub(sk.p, pub);
    if (!e && (in.n < 60 || x25519(sk.p, in.p, shared))) e = E_DECRYPT;
    if (!e) e = lock_key(shared, in.p, pub, arg_str(label), key);
    if (!e) e = gcm_open(key, in.p + 32, ad.p, ad.n, in.p + 44, in.n - 44, buf_extend(&pt, in.n - 60));
    if (!e) put_bytes(&out, pt.p, pt.n);
    wipe(shared, 32), wipe(key, 32), buf_wipe(&pt);
    arg_free(secret), arg_free(label), arg_free(aad), arg_free(sealed);
    return done_buf(st, e, &out);
}

/* ---- PIN seal and derived keys ---- */

/*
 * Blob = "P1" || memory || time || parallelism (u32 BE each) || salt(16) || nonce(12) || GCM
 * (aad = the 30 bytes before the nonce). The cost parameters are those of Argon2, which OpenSSL
 * 3.0 lacks: the key is PBKDF2-HMAC-SHA256(pin, salt, 10000 * time, time clamped to 1..20).
 */
static int pin_key(Slice pin, const uint8_t head[30], uint8_t key[32])
{
    uint32_t t = be32(head + 6);
    return pbkdf2(pin.p, pin.n, head + 14, 16, 10000 * (int)(t < 1 ? 1 : t > 20 ? 20 : t), key);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_func_pin_seal(RustBuffer pin, int32_t memory, int32_t time, int32_t parallelism, RustBuffer secret, RustCallStatus *st)
{
    uint8_t key[32], *p;
    Slice pn, sec;
    Buf out = { 0 };
    int e = arg_bytes(pin, &pn) || arg_bytes(secret, &sec) ? E_INVALID_INPUT : OK;
    if (!e) {
        put_u32(&out, (uint32_t)(42 + sec.n + 16)), put(&out, "P1", 2);
        put_u32(&out, (uint32_t)memory), put_u32(&out, (uint32_t)time), put_u32(&out, (uint32_t)parallelism);
        p = buf_extend(&out, 16 + 12 + sec.n + 16) - 14; /* p = the 30-byte head */
        e = rnd(p + 14, 28);
        if (!e) e = pin_key(pn, p, key);
        if (!e) e = gcm_seal(key, p + 30, p, 30, sec.p, sec.n, p + 42);
    }
    wipe(key, 32);
    arg_free(pin), arg_free(secret);
    return done_buf(st, e, &out);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_func_pin_open(RustBuffer pin, RustBuffer sealed, RustCallStatus *st)
{
    uint8_t key[32];
    Slice pn, in;
    Buf out = { 0 }, pt = { 0 };
    int e = arg_bytes(pin, &pn) || arg_bytes(sealed, &in) || in.n < 58 || memcmp(in.p, "P1", 2) ? E_INVALID_INPUT : OK;
    if (!e) e = pin_key(pn, in.p, key);
    if (!e) e = gcm_open(key, in.p + 30, in.p, 30, in.p + 42, in.n - 42, buf_extend(&pt, in.n - 58));
    if (!e) put_bytes(&out, pt.p, pt.n);
    wipe(key, 32), buf_wipe(&pt);
    arg_free(pin), arg_free(sealed);
    return done_buf(st, e, &out);
}

/* HKDF-SHA256(master, info "spirit-pin-key-v1"), 32 bytes. */
EXPORT RustBuffer uniffi_relay_crypto_fn_func_spirit_pin_key(RustBuffer master, RustCallStatus *st)
{
    uint8_t key[32];
    Slice m;
    Buf out = { 0 };
    int e = arg_bytes(master, &m) || !m.n ? E_INVALID_INPUT : hkdf(NULL, 0, m.p, m.n, "spirit-pin-key-v1", 17, key, 32);
    if (!e) put_bytes(&out, key, 32);
    wipe(key, 32);
    arg_free(master);
    return done_buf(st, e, &out);
}

/* PBKDF2-HMAC-SHA256(secret bytes, "relay-recovery-kek-v1|" + string, 100000), 32 bytes. */
EXPORT RustBuffer uniffi_relay_crypto_fn_func_backup_recovery_kek(RustBuffer text, RustBuffer secret, RustCallStatus *st)
{
    uint8_t key[32];
    Slice t = arg_str(text), sec;
    Buf salt = { 0 }, out = { 0 };
    int e = arg_bytes(secret, &sec) || !sec.n ? E_INVALID_INPUT : OK;
    put(&salt, "relay-recovery-kek-v1|", 22), put(&salt, t.p, t.n);
    if (!e) e = pbkdf2(sec.p, sec.n, salt.p, salt.n, 100000, key);
    if (!e) put_bytes(&out, key, 32);
    wipe(key, 32), buf_wipe(&salt);
    arg_free(text), arg_free(secret);
    return done_buf(st, e, &out);
}

/* ---- blind-signature tickets (RFC 9474, RSABSSA-SHA384-PSS-Randomized) ---- */

typedef struct { Obj o; Buf spki, msg, inv, blinded; } Ticket; /* msg = prefix(32) || input */

static void drop_ticket(Obj *o)
{
    Ticket *t = (Ticket *)o;
    buf_wipe(&t->spki), buf_wipe(&t->msg), buf_wipe(&t->inv), buf_wipe(&t->blinded);
}

/* The RSA key of a DER SubjectPublicKeyInfo, with its modulus, exponent and modulus size. */
static EVP_PKEY *rsa_key(Slice spki, BIGNUM **n, BIGNUM **e, size_t *k)
{
    const uint8_t *p = spki.p;
    EVP_PKEY *key = spki.n ? d2i_PUBKEY(NULL, &p, (long)spki.n) : NULL;
    if (key && EVP_PKEY_get_base_id(key) == EVP_PKEY_RSA && EVP_PKEY_get_bn_param(key, OSSL_PKEY_PARAM_RSA_N, n)
        && EVP_PKEY_get_bn_param(key, OSSL_PKEY_PARAM_RSA_E, e) && (*k = (size_t)BN_num_bytes(*n)) >= 128)
        return key;
    EVP_PKEY_free(key);
    return NULL;
}

static int pss_verify(EVP_PKEY *key, const uint8_t *m, size_t mn, const uint8_t *sig, size_t sn)
{
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pc = NULL;
    int ok = c && EVP_DigestVerifyInit(c, &pc, EVP_sha384(), NULL, key) == 1
        && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PSS_PADDING) > 0
        && EVP_PKEY_CTX_set_rsa_pss_saltlen(pc, 48) > 0 && EVP_PKEY_CTX_set_rsa_mgf1_md(pc, EVP_sha384()) > 0
        && EVP_DigestVerify(c, sig, sn, m, mn) == 1;
    EVP_MD_CTX_free(c);
    return ok ? OK : E_BAD_SIGNATURE;
}

/* EMSA-PSS-ENCODE (RFC 8017 9.1.1) with SHA-384, MGF1-SHA-384 and a 48-byte random salt. */
static int pss_encode(const uint8_t *m, size_t mn, size_t embits, uint8_t *em)
{
    size_t emlen = (embits + 7) / 8, dbn = emlen - 49;
    uint8_t mp[8 + 48 + 48] = { 0 }, h[48], seed[52], mask[48];
    if (sha384(m, mn, mp + 8) || rnd(mp + 56, 48) || sha384(mp, sizeof mp, h)) return E_INTERNAL;
    memset(em, 0, dbn);
    em[dbn - 49] = 1;
    memcpy(em + dbn - 48, mp + 56, 48);
    memcpy(seed, h, 48);
    for (uint32_t c = 0; c * 48 < dbn; c++) { /* MGF1 */
        seed[48] = (uint8_t)(c >> 24), seed[49] = (uint8_t)(c >> 16), seed[50] = (uint8_t)(c >> 8), seed[51] = (uint8_t)c;
        if (sha384(seed, 52, mask)) return E_INTERNAL;
        for (size_t i = 0; i < 48 && c * 48 + i < dbn; i++) em[c * 48 + i] ^= mask[i];
    }
    em[0] &= (uint8_t)(0xFF >> (8 * emlen - embits));
    memcpy(em + dbn, h, 48);
    em[emlen - 1] = 0xbc;
    return OK;
}

/* Blinds prefix || input: blinded = EM * r^e mod n, keeping r^-1 for finalize. */
static int ticket_blind(Ticket *t)
{
    BIGNUM *n = NULL, *e = NULL, *m = BN_new(), *r = BN_new(), *x = BN_new();
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *inv = NULL;
    size_t k = 0;
    EVP_PKEY *key = rsa_key((Slice){ t->spki.p, t->spki.n }, &n, &e, &k);
    int err = !key ? E_INVALID_INPUT : !m || !r || !x || !ctx ? E_INTERNAL : OK;
    uint8_t *em = err ? NULL : calloc(1, k);
    size_t embits = key ? (size_t)BN_num_bits(n) - 1 : 0;
    if (!err) err = !em ? E_INTERNAL : pss_encode(t->msg.p, t->msg.n, embits, em + k - (embits + 7) / 8);
    while (!err && !inv) { /* r uniform in [1, n) and invertible */
        if (!BN_rand_range(r, n)) err = E_INTERNAL;
        else if (!BN_is_zero(r)) inv = BN_mod_inverse(NULL, r, n, ctx);
    }
    if (!err && !(BN_bin2bn(em, (int)k, m) && BN_mod_exp(x, r, e, n, ctx) && BN_mod_mul(x, m, x, n, ctx)
                  && BN_bn2binpad(x, buf_extend(&t->blinded, k), (int)k) >= 0 && BN_bn2binpad(inv, buf_extend(&t->inv, k), (int)k) >= 0))
        err = E_INTERNAL;
    free(em);
    BN_clear_free(inv), BN_clear_free(r), BN_clear_free(x), BN_free(m), BN_free(n), BN_free(e);
    BN_CTX_free(ctx);
    EVP_PKEY_free(key);
    return err;
}

/* Arguments: the server key as DER SubjectPublicKeyInfo, the message to be signed. */
EXPORT uint64_t uniffi_relay_crypto_fn_constructor_ticketblinding_new(RustBuffer spki, RustBuffer input, RustCallStatus *st)
{
    Ticket *t = obj_new(sizeof *t, T_TICKET, drop_ticket);
    Slice key, in;
    int e = arg_bytes(spki, &key) || arg_bytes(input, &in) ? E_INVALID_INPUT : OK;
    if (!e) {
        put(&t->spki, key.p, key.n);
        e = rnd(buf_extend(&t->msg, 32), 32); /* the random prefix */
        put(&t->msg, in.p, in.n);
    }
    if (!e) e = ticket_blind(t);
    arg_free(spki), arg_free(input);
    return done_obj(st, e, t);
}

static RustBuffer ticket_field(uint64_t h, size_t field, RustCallStatus *st)
{
    Ticket *t = obj_enter(h, T_TICKET, st);
    if (!t) return (RustBuffer){ 0 };
    Buf out = { 0 }, *b = (Buf *)((char *)t + field);
    put_bytes(&out, b->p, b->n);
    obj_leave(t);
    return done_buf(st, OK, &out);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_ticketblinding_blinded_message(uint64_t h, RustCallStatus *st)
{ return ticket_field(h, offsetof(Ticket, blinded), st); }

/* State: version 1, then spki, prefix || input, r^-1, blinded message (i32 length + bytes each). */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_ticketblinding_export_state(uint64_t h, RustCallStatus *st)
{
    Ticket *t = obj_enter(h, T_TICKET, st);
    if (!t) return (RustBuffer){ 0 };
    Buf state = { 0 }, out = { 0 };
    put_u8(&state, 1);
    put_bytes(&state, t->spki.p, t->spki.n), put_bytes(&state, t->msg.p, t->msg.n);
    put_bytes(&state, t->inv.p, t->inv.n), put_bytes(&state, t->blinded.p, t->blinded.n);
    put_bytes(&out, state.p, state.n);
    buf_wipe(&state);
    obj_leave(t);
    return done_buf(st, OK, &out);
}

EXPORT uint64_t uniffi_relay_crypto_fn_constructor_ticketblinding_resume(RustBuffer state, RustCallStatus *st)
{
    Ticket *t = obj_new(sizeof *t, T_TICKET, drop_ticket);
    Slice s, f[4];
    BIGNUM *n = NULL, *pe = NULL;
    size_t k = 0;
    int e = arg_bytes(state, &s);
    if (!e) {
        Rd r = { s.p, s.n, 0, 0 };
        int version = get_u8(&r);
        for (int i = 0; i < 4; i++) f[i] = get_bytes(&r);
        e = version != 1 || !rd_ok(&r) || f[1].n < 32 ? E_STATE_UNREADABLE : OK;
    }
    EVP_PKEY *key = e ? NULL : rsa_key(f[0], &n, &pe, &k);
    if (!e) e = !key ? E_INVALID_INPUT : f[2].n != k || f[3].n != k ? E_STATE_UNREADABLE : OK;
    if (!e) put(&t->spki, f[0].p, f[0].n), put(&t->msg, f[1].p, f[1].n), put(&t->inv, f[2].p, k), put(&t->blinded, f[3].p, k);
    EVP_PKEY_free(key), BN_free(n), BN_free(pe);
    arg_free(state);
    return done_obj(st, e, t);
}

/* Unblinds the server's signature, checks it and returns prefix || input || signature. */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_ticketblinding_finalize(uint64_t h, RustBuffer blind_sig, RustCallStatus *st)
{
    Ticket *t = obj_enter(h, T_TICKET, st);
    BIGNUM *n = NULL, *pe = NULL, *z = BN_new(), *inv = BN_new();
    BN_CTX *ctx = BN_CTX_new();
    size_t k = 0;
    Slice sig;
    Buf ticket = { 0 }, out = { 0 };
    EVP_PKEY *key = t ? rsa_key((Slice){ t->spki.p, t->spki.n }, &n, &pe, &k) : NULL;
    int e = !t ? E_INTERNAL : !key || arg_bytes(blind_sig, &sig) || sig.n != k ? E_INVALID_INPUT : !z || !inv || !ctx ? E_INTERNAL : OK;
    if (!e && (!BN_bin2bn(sig.p, (int)k, z) || !BN_bin2bn(t->inv.p, (int)k, inv))) e = E_INTERNAL;
    if (!e && BN_cmp(z, n) >= 0) e = E_BAD_SIGNATURE;
    if (!e) {
        put(&ticket, t->msg.p, t->msg.n);
        uint8_t *s = buf_extend(&ticket, k);
        if (!BN_mod_mul(z, z, inv, n, ctx) || BN_bn2binpad(z, s, (int)k) < 0) e = E_INTERNAL;
        else e = pss_verify(key, t->msg.p, t->msg.n, s, k);
    }
    if (!e) put_bytes(&out, ticket.p, ticket.n);
    buf_wipe(&ticket);
    BN_clear_free(z), BN_clear_free(inv), BN_free(n), BN_free(pe);
    BN_CTX_free(ctx);
    EVP_PKEY_free(key);
    arg_free(blind_sig);
    if (!t) return (RustBuffer){ 0 };
    obj_leave(t);
    return done_buf(st, e, &out);
}

/* Arguments: the server key (DER SubjectPublicKeyInfo), then the ticket. */
EXPORT void uniffi_relay_crypto_fn_func_ticket_verify(RustBuffer spki, RustBuffer ticket, RustCallStatus *st)
{
    BIGNUM *n = NULL, *pe = NULL;
    size_t k = 0;
    Slice key, tk;
    int e = arg_bytes(spki, &key) || arg_bytes(ticket, &tk) ? E_INVALID_INPUT : OK;
    EVP_PKEY *pk = e ? NULL : rsa_key(key, &n, &pe, &k);
    if (!e) e = !pk || tk.n < 32 + k ? E_INVALID_INPUT : pss_verify(pk, tk.p, tk.n - k, tk.p + tk.n - k, k);
    EVP_PKEY_free(pk), BN_free(n), BN_free(pe);
    arg_free(spki), arg_free(ticket);
    if (e) status_error(st, e);
}

/* ---- puzzles ---- */

/*
 * For i in 0..count-1: the smallest n >= 0 such that SHA-256(input + "." + i + "." + n), all in
 * decimal ASCII, starts with at least `bits` zero bits. Returns the n values as decimal strings.
 */
EXPORT RustBuffer uniffi_relay_crypto_fn_func_solve_puzzles(RustBuffer input, int32_t count, int32_t bits, RustCallStatus *st)
{
    Slice in = arg_str(input);
    Buf out = { 0 };
    EVP_MD_CTX *base = EVP_MD_CTX_new(), *c = EVP_MD_CTX_new();
    int e = count < 1 || count > 64 || bits < 0 || bits > 28 ? E_INVALID_INPUT : !base || !c ? E_INTERNAL : OK;
    put_u32(&out, (uint32_t)count);
    for (int i = 0; !e && i < count; i++) {
        char tail[48];
        uint8_t h[32];
        int zeros = -1;
        if (EVP_DigestInit_ex(base, EVP_sha256(), NULL) != 1 || EVP_DigestUpdate(base, in.p, in.n) != 1) e = E_INTERNAL;
        snprintf(tail, sizeof tail, ".%d.", i);
        if (!e && EVP_DigestUpdate(base, tail, strlen(tail)) != 1) e = E_INTERNAL;
        for (uint64_t n = 0; !e && zeros < bits; n++) {
            int len = snprintf(tail, sizeof tail, "%llu", (unsigned long long)n);
            if (EVP_MD_CTX_copy_ex(c, base) != 1 || EVP_DigestUpdate(c, tail, (size_t)len) != 1
                || EVP_DigestFinal_ex(c, h, NULL) != 1) e = E_INTERNAL;
            for (zeros = 0; zeros < 256 && !(h[zeros / 8] & (0x80 >> zeros % 8)); zeros++) {}
        }
        if (!e) put_bytes(&out, tail, strlen(tail));
    }
    EVP_MD_CTX_free(base), EVP_MD_CTX_free(c);
    arg_free(input);
    return done_buf(st, e, &out);
}

/*
 * Local stand-in for the app's native crypto library relay_crypto: the UniFFI plumbing the
 * bindings in app.relay.crypto.native_ expect (contract version 30). RustBuffer management, the
 * call status, the byte writer/reader for the big-endian UniFFI serialization, the thread-safe
 * handle table with reference counts (a method call or an object argument consumes the handle it
 * is given), the clone/free entries, the never-used future entries and the API checksums.
 */
#include "relay_crypto.h"

#include <openssl/crypto.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void *xrealloc(void *p, size_t n)
{
    void *q = realloc(p, n ? n : 1);
    if (!q) {
        fputs("relay_crypto: out of memory\n", stderr);
        abort();
    }
    return q;
}

/* ---- byte writer / reader ---- */

uint8_t *buf_extend(Buf *b, size_t n)
{
    if (b->n + n > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (cap < b->n + n) cap *= 2;
        uint8_t *p = xrealloc(NULL, cap);
        if (b->p) {
            memcpy(p, b->p, b->n);
            wipe(b->p, b->cap);
            free(b->p);
        }
        b->p = p;
        b->cap = cap;
    }
    b->n += n;
    return b->p + b->n - n;
}

void put(Buf *b, const void *p, size_t n) { if (n) memcpy(buf_extend(b, n), p, n); }
void put_u8(Buf *b, uint8_t v) { put(b, &v, 1); }
void put_u32(Buf *b, uint32_t v) { uint8_t x[4] = { v >> 24, v >> 16, v >> 8, v }; put(b, x, 4); }
void put_u64(Buf *b, uint64_t v) { put_u32(b, v >> 32); put_u32(b, (uint32_t)v); }
void put_bytes(Buf *b, const void *p, size_t n) { put_u32(b, (uint32_t)n); put(b, p, n); }

void put_b64(Buf *b, const uint8_t *p, size_t n, int url)
{
    const char *a = url ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
                        : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t)p[i] << 16 | (i + 1 < n ? p[i + 1] << 8 : 0) | (i + 2 < n ? p[i + 2] : 0);
        char c[4] = { a[v >> 18 & 63], a[v >> 12 & 63], a[v >> 6 & 63], a[v & 63] };
        put(b, c, i + 2 < n ? 4 : i + 1 < n ? 3 : 2); /* unpadded */
    }
}

void put_b64_field(Buf *b, const uint8_t *p, size_t n)
{
    put_u32(b, (uint32_t)((n * 4 + 2) / 3));
    put_b64(b, p, n, 0);
}

void buf_wipe(Buf *b)
{
    if (b->p) {
        wipe(b->p, b->cap);
        free(b->p);
    }
    *b = (Buf){ 0 };
}

uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

const uint8_t *get(Rd *r, size_t n)
{
    if (r->bad || n > r->n - r->pos) {
        r->bad = 1;
        return NULL;
    }
    r->pos += n;
    return r->p + r->pos - n;
}

uint8_t get_u8(Rd *r) { const uint8_t *p = get(r, 1); return p ? p[0] : 0; }
uint32_t get_u32(Rd *r) { const uint8_t *p = get(r, 4); return p ? be32(p) : 0; }
uint64_t get_u64(Rd *r) { uint64_t hi = get_u32(r); return hi << 32 | get_u32(r); }

Slice get_bytes(Rd *r)
{
    uint32_t n = get_u32(r);
    const uint8_t *p = get(r, n);
    return (Slice){ p, p ? n : 0 };
}

int rd_ok(const Rd *r) { return !r->bad && r->pos == r->n; }

/* ---- arguments, results, call status ---- */

Slice arg_str(RustBuffer b) { return (Slice){ b.data, b.len > 0 && b.data ? (size_t)b.len : 0 }; }

int arg_bytes(RustBuffer b, Slice *s)
{
    Rd r = { b.data, b.len > 0 && b.data ? (size_t)b.len : 0, 0, 0 };
    *s = get_bytes(&r);
    return rd_ok(&r) ? OK : E_INVALID_INPUT;
}

void arg_free(RustBuffer b)
{
    if (b.data) {
        wipe(b.data, b.len > 0 ? (size_t)b.len : 0);
        free(b.data);
    }
}

static RustBuffer rb_take(Buf *b)
{
    if (!b->p) { /* never hand out a NULL data pointer */
        b->p = xrealloc(NULL, 1);
        b->cap = 1;
    }
    RustBuffer r = { (int64_t)b->cap, (int64_t)b->n, b->p };
    *b = (Buf){ 0 };
    return r;
}

static void status_panic(RustCallStatus *st, const char *msg)
{
    Buf b = { 0 };
    put(&b, msg, strlen(msg));
    st->code = 2;
    st->error_buf = rb_take(&b);
}

void status_error(RustCallStatus *st, int e)
{
    if (e <= 0) {
        status_panic(st, "relay_crypto: internal failure");
        return;
    }
    Buf b = { 0 };
    put_u32(&b, (uint32_t)e); /* CryptoError: the i32 tag alone */
    st->code = 1;
    st->error_buf = rb_take(&b);
}

RustBuffer done_buf(RustCallStatus *st, int e, Buf *out)
{
    if (e) {
        buf_wipe(out);
        status_error(st, e);
        return (RustBuffer){ 0 };
    }
    return rb_take(out);
}

EXPORT RustBuffer ffi_relay_crypto_rustbuffer_alloc(int64_t size, RustCallStatus *st)
{
    if (size < 0) {
        status_panic(st, "rustbuffer_alloc: negative size");
        return (RustBuffer){ 0 };
    }
    uint8_t *p = xrealloc(NULL, (size_t)size);
    memset(p, 0, size ? (size_t)size : 1);
    return (RustBuffer){ size, size, p };
}

EXPORT void ffi_relay_crypto_rustbuffer_free(RustBuffer b, RustCallStatus *st)
{
    (void)st;
    if (b.data) {
        wipe(b.data, b.capacity > 0 ? (size_t)b.capacity : 0);
        free(b.data);
    }
}

EXPORT RustBuffer ffi_relay_crypto_rustbuffer_from_bytes(ForeignBytes fb, RustCallStatus *st)
{
    RustBuffer r = ffi_relay_crypto_rustbuffer_alloc(fb.len, st);
    if (r.data && fb.len > 0) memcpy(r.data, fb.data, (size_t)fb.len);
    return r;
}

EXPORT RustBuffer ffi_relay_crypto_rustbuffer_reserve(RustBuffer b, int64_t additional, RustCallStatus *st)
{
    if (additional < 0) {
        status_panic(st, "rustbuffer_reserve: negative size");
        return b;
    }
    if (b.len + additional > b.capacity) {
        b.data = xrealloc(b.data, (size_t)(b.len + additional));
        b.capacity = b.len + additional;
    }
    return b;
}

/* ---- objects and handles ---- */

typedef struct Slot { uint64_t h; Obj *o; struct Slot *next; } Slot;
static Slot *table[256];
static uint64_t next_handle = 1;
static pthread_mutex_t table_mu = PTHREAD_MUTEX_INITIALIZER;

void *obj_new(size_t size, int type, void (*drop)(Obj *))
{
    Obj *o = xrealloc(NULL, size);
    memset(o, 0, size);
    o->type = type;
    o->size = size;
    o->drop = drop;
    pthread_mutex_init(&o->mu, NULL);
    return o;
}

void obj_free(void *p)
{
    Obj *o = p;
    if (!o) return;
    if (o->drop) o->drop(o);
    pthread_mutex_destroy(&o->mu);
    wipe(o, o->size);
    free(o);
}

static void obj_release(Obj *o)
{
    pthread_mutex_lock(&table_mu);
    int left = --o->refs;
    pthread_mutex_unlock(&table_mu);
    if (!left) obj_free(o);
}

/* Under table_mu: the object behind h if it has the type, unlinking the slot when asked. */
static Obj *lookup(uint64_t h, int type, int unlink)
{
    for (Slot **s = &table[h % 256]; *s; s = &(*s)->next) {
        if ((*s)->h != h) continue;
        Slot *hit = *s;
        Obj *o = hit->o;
        if (o->type != type) return NULL;
        if (unlink) {
            *s = hit->next;
            free(hit);
        }
        return o;
    }
    return NULL;
}

static uint64_t link_handle(Obj *o) /* under table_mu */
{
    Slot *s = xrealloc(NULL, sizeof *s);
    s->h = next_handle++;
    s->o = o;
    s->next = table[s->h % 256];
    table[s->h % 256] = s;
    o->refs++;
    return s->h;
}

uint64_t handle_new(void *o)
{
    pthread_mutex_lock(&table_mu);
    uint64_t h = link_handle(o);
    pthread_mutex_unlock(&table_mu);
    return h;
}

uint64_t done_obj(RustCallStatus *st, int e, void *o)
{
    if (e) {
        obj_free(o);
        status_error(st, e);
        return 0;
    }
    return handle_new(o);
}

void *obj_enter(uint64_t h, int type, RustCallStatus *st)
{
    pthread_mutex_lock(&table_mu);
    Obj *o = lookup(h, type, 1);
    pthread_mutex_unlock(&table_mu);
    if (!o) {
        status_panic(st, "relay_crypto: unknown object handle");
        return NULL;
    }
    pthread_mutex_lock(&o->mu);
    return o;
}

void obj_leave(void *p)
{
    Obj *o = p;
    pthread_mutex_unlock(&o->mu);
    obj_release(o);
}

static uint64_t handle_clone(uint64_t h, int type, RustCallStatus *st)
{
    pthread_mutex_lock(&table_mu);
    Obj *o = lookup(h, type, 0);
    uint64_t c = o ? link_handle(o) : 0;
    pthread_mutex_unlock(&table_mu);
    if (!o) status_panic(st, "relay_crypto: unknown object handle");
    return c;
}

static void handle_free(uint64_t h, int type, RustCallStatus *st)
{
    pthread_mutex_lock(&table_mu);
    Obj *o = lookup(h, type, 1);
    pthread_mutex_unlock(&table_mu);
    if (o) obj_release(o);
    else status_panic(st, "relay_crypto: unknown object handle");
}

#define HANDLES(name, type)                                                                        \
    EXPORT uint64_t uniffi_relay_crypto_fn_clone_##name(uint64_t h, RustCallStatus *st)          \
    { return handle_clone(h, type, st); }                                                          \
    EXPORT void uniffi_relay_crypto_fn_free_##name(uint64_t h, RustCallStatus *st)               \
    { handle_free(h, type, st); }

HANDLES(attachmentdecryptor, T_DECRYPTOR)
HANDLES(attachmentencryptor, T_ENCRYPTOR)
HANDLES(backupkey, T_BACKUPKEY)
HANDLES(cryptoaccount, T_ACCOUNT)
HANDLES(cryptosession, T_SESSION)
HANDLES(inboundenvelope, T_INBOUND)
HANDLES(outboundenvelope, T_OUTBOUND)
HANDLES(ticketblinding, T_TICKET)

/* ---- futures: the library has no async function, so these are never reached ---- */

#define FUTURE_COMMON(sfx)                                                                         \
    EXPORT void ffi_relay_crypto_rust_future_poll_##sfx(uint64_t h, void (*cb)(uint64_t, int8_t), \
                                                        uint64_t data)                             \
    { (void)h; if (cb) cb(data, 0); /* "ready": complete then reports the failure */ }             \
    EXPORT void ffi_relay_crypto_rust_future_cancel_##sfx(uint64_t h) { (void)h; }                 \
    EXPORT void ffi_relay_crypto_rust_future_free_##sfx(uint64_t h) { (void)h; }
#define FUTURE(sfx, T)                                                                             \
    FUTURE_COMMON(sfx)                                                                             \
    EXPORT T ffi_relay_crypto_rust_future_complete_##sfx(uint64_t h, RustCallStatus *st)           \
    { (void)h; status_panic(st, "relay_crypto has no async functions"); return (T){ 0 }; }

FUTURE(f32, float)
FUTURE(f64, double)
FUTURE(i8, int8_t)
FUTURE(i16, int16_t)
FUTURE(i32, int32_t)
FUTURE(i64, int64_t)
FUTURE(u8, int32_t) /* the bindings declare u8/u16/u32 results as Java int */
FUTURE(u16, int32_t)
FUTURE(u32, int32_t)
FUTURE(u64, int64_t)
FUTURE(rust_buffer, RustBuffer)
FUTURE_COMMON(void)
EXPORT void ffi_relay_crypto_rust_future_complete_void(uint64_t h, RustCallStatus *st)
{
    (void)h;
    status_panic(st, "relay_crypto has no async functions");
}

/* ---- contract version and API checksums (Relay_cryptoKt.uniffiCheckApiChecksums) ---- */

EXPORT int32_t ffi_relay_crypto_uniffi_contract_version(void) { return 30; }

#define CHECKSUM(name, value) EXPORT int32_t uniffi_relay_crypto_checksum_##name(void) { return value; }
CHECKSUM(constructor_attachmentdecryptor_new, 63654)
CHECKSUM(constructor_attachmentencryptor_new, 40244)
CHECKSUM(constructor_backupkey_derive, 28914)
CHECKSUM(constructor_backupkey_restore_wrapped, 30393)
CHECKSUM(constructor_cryptoaccount_generate, 54295)
CHECKSUM(constructor_cryptoaccount_restore, 19297)
CHECKSUM(constructor_cryptosession_restore, 42719)
CHECKSUM(constructor_inboundenvelope_from_wire, 50041)
CHECKSUM(constructor_ticketblinding_new, 40248)
CHECKSUM(constructor_ticketblinding_resume, 52002)
CHECKSUM(func_attachment_blob_len, 65483)
CHECKSUM(func_backup_recovery_kek, 56661)
CHECKSUM(func_chat_lock_generate, 32905)
CHECKSUM(func_chat_lock_key_id, 56090)
CHECKSUM(func_chat_lock_open, 42743)
CHECKSUM(func_chat_lock_seal, 58288)
CHECKSUM(func_contact_fingerprint, 44803)
CHECKSUM(func_identity_request_verify, 20245)
CHECKSUM(func_market_signature_verify, 21829)
CHECKSUM(func_max_payload_bytes, 55540)
CHECKSUM(func_pin_open, 56057)
CHECKSUM(func_pin_seal, 39050)
CHECKSUM(func_safety_number, 16917)
CHECKSUM(func_solve_puzzles, 20142)
CHECKSUM(func_spirit_pin_key, 46749)
CHECKSUM(func_ticket_verify, 28709)
CHECKSUM(func_update_manifest_verify, 9756)
CHECKSUM(method_attachmentdecryptor_finish, 15740)
CHECKSUM(method_attachmentdecryptor_push, 30305)
CHECKSUM(method_attachmentencryptor_finish, 32222)
CHECKSUM(method_attachmentencryptor_header, 26511)
CHECKSUM(method_attachmentencryptor_key, 11757)
CHECKSUM(method_attachmentencryptor_push, 35347)
CHECKSUM(method_backupkey_export_wrapped, 61713)
CHECKSUM(method_backupkey_locator, 12043)
CHECKSUM(method_backupkey_open, 41436)
CHECKSUM(method_backupkey_seal, 56104)
CHECKSUM(method_backupkey_write_secret, 38798)
CHECKSUM(method_cryptoaccount_accept_session, 51956)
CHECKSUM(method_cryptoaccount_export_state, 10760)
CHECKSUM(method_cryptoaccount_public_identity, 31986)
CHECKSUM(method_cryptoaccount_publish_prekeys, 56249)
CHECKSUM(method_cryptoaccount_rotate_fallback_prekey, 24976)
CHECKSUM(method_cryptoaccount_sign_identity_request, 13841)
CHECKSUM(method_cryptoaccount_start_session, 28596)
CHECKSUM(method_cryptosession_decrypt, 57909)
CHECKSUM(method_cryptosession_encrypt, 22418)
CHECKSUM(method_cryptosession_export_state, 51489)
CHECKSUM(method_inboundenvelope_body, 55190)
CHECKSUM(method_inboundenvelope_claimed_sender_curve25519, 27467)
CHECKSUM(method_inboundenvelope_id, 31542)
CHECKSUM(method_inboundenvelope_is_session_setup, 32383)
CHECKSUM(method_outboundenvelope_body, 63137)
CHECKSUM(method_outboundenvelope_id, 57678)
CHECKSUM(method_ticketblinding_blinded_message, 2911)
CHECKSUM(method_ticketblinding_export_state, 60875)
CHECKSUM(method_ticketblinding_finalize, 7067)

/*
 * Local stand-in for the app's native crypto library relay_crypto: accounts, sessions and
 * envelopes, fingerprints and the Ed25519 checks.
 *
 * An account holds an Ed25519 signing key, an X25519 identity key, one-time prekeys and up to two
 * fallback prekeys. A prekey bundle carries its key signed by the account's Ed25519 key over
 * "relay-prekey-v1" || identity X25519 || prekey || fallback byte. Keys travel as unpadded standard
 * base64 of the raw 32 bytes, signatures as unpadded standard base64 of the 64 bytes.
 *
 * Session setup is X3DH-style: the initiator A with identity IKa takes B's identity IKb and prekey
 * OTKb, makes an ephemeral Ea, and both sides compute HKDF-SHA256 over
 * DH(IKa,OTKb) || DH(Ea,IKb) || DH(Ea,OTKb) (info "relay-session-v1" || IKa || IKb || Ea || OTKb)
 * giving a chain key per direction and a 16-byte session id. Each message takes the next key of
 * its direction's hash ratchet (message key = HMAC(ck, 1), next ck = HMAC(ck, 2)); keys skipped
 * by out-of-order messages are kept (at most MAX_SKIP). There is no DH ratchet (a known
 * simplification). A initiates with setup frames, repeating Ea and OTKb, until it decrypts a reply.
 *
 * Envelope body = "r1." + base64url(frame); frame = version 1, type (1 setup, 0 message),
 * session id(16), sender identity X25519(32), [Ea(32), OTKb(32) for setup], counter (u32 BE),
 * envelope id(16), nonce(12), AES-256-GCM ciphertext+tag with everything before it as AAD.
 * The envelope id is base64url of the 16 id bytes (22 chars). Its first 16 characters are letters
 * (A-Z, a-z, which sort as their base64 values do) counting the milliseconds and a sequence in base
 * 52, so one phone's envelope ids sort in the order they were made; the last four bytes are random.
 */
#include "relay_crypto.h"

#include <stdio.h>
#include <string.h>
#include <time.h>

#define MAX_OTK 200   /* unused one-time keys kept; the oldest go first */
#define MAX_SKIP 1000 /* skipped message keys kept per session */

typedef struct { uint8_t priv[32], pub[32]; } XKey;

typedef struct {
    Obj o;
    uint8_t seed[32], ed[32]; /* Ed25519 */
    XKey id, otk[MAX_OTK], fb[2]; /* fb[0] is the current fallback key, fb[1] the one before */
    uint32_t n_otk, n_fb;
} Account;

typedef struct { uint32_t n; uint8_t mk[32]; } Skipped;

typedef struct {
    Obj o;
    uint8_t sid[16], own[32], peer[32]; /* identity X25519 keys */
    uint8_t setup, eph[32], otk[32];    /* setup = 1 while this side still sends setup frames */
    uint8_t send_ck[32], recv_ck[32];
    uint32_t send_n, recv_n, n_skip;
    Skipped skip[MAX_SKIP];
} Session;

typedef struct {
    Obj o;
    Buf id, body, frame;
    size_t head; /* bytes of frame before the ciphertext */
    int setup;
    const uint8_t *sid, *sender, *eph, *otk, *nonce;
    uint32_t counter;
} Inbound;

typedef struct { Obj o; Buf id, body; } Outbound;

static void drop_inbound(Obj *o)
{
    Inbound *in = (Inbound *)o;
    buf_wipe(&in->id), buf_wipe(&in->body), buf_wipe(&in->frame);
}

static void drop_outbound(Obj *o) { buf_wipe(&((Outbound *)o)->id), buf_wipe(&((Outbound *)o)->body); }

static void put_key(Buf *b, const uint8_t k[32]) { put_b64_field(b, k, 32); }

/* 30 digits: SHA-512("relay-fp-v1" || ed25519 || curve25519), six 5-byte big-endian chunks mod 100000. */
static int fingerprint(const uint8_t ed[32], const uint8_t curve[32], char out[31])
{
    uint8_t m[75], h[64];
    memcpy(m, "relay-fp-v1", 11), memcpy(m + 11, ed, 32), memcpy(m + 43, curve, 32);
    if (sha512(m, sizeof m, h)) return E_INTERNAL;
    for (int i = 0; i < 6; i++) {
        uint64_t v = 0;
        for (int j = 0; j < 5; j++) v = v << 8 | h[5 * i + j];
        snprintf(out + 5 * i, 6, "%05u", (unsigned)(v % 100000));
    }
    return OK;
}

/* ---- accounts ---- */

static int prekey_message(const uint8_t curve[32], const uint8_t key[32], uint8_t fallback, uint8_t m[80])
{
    memcpy(m, "relay-prekey-v1", 15), memcpy(m + 15, curve, 32), memcpy(m + 47, key, 32);
    m[79] = fallback;
    return 80;
}

static int put_bundle(Buf *b, const Account *a, const XKey *k, uint8_t fallback)
{
    uint8_t m[80], sig[64];
    int e = ed25519_sign(a->seed, m, prekey_message(a->id.pub, k->pub, fallback, m), sig);
    put_key(b, a->ed), put_key(b, a->id.pub), put_key(b, k->pub), put_u8(b, fallback);
    put_b64_field(b, sig, 64);
    return e;
}

static int account_keys(Account *a)
{
    return ed25519_pub(a->seed, a->ed) || x25519_pub(a->id.priv, a->id.pub) ? E_INTERNAL : OK;
}

EXPORT uint64_t uniffi_relay_crypto_fn_constructor_cryptoaccount_generate(RustCallStatus *st)
{
    Account *a = obj_new(sizeof *a, T_ACCOUNT, NULL);
    int e = rnd(a->seed, 32) || rnd(a->id.priv, 32) || account_keys(a) ? E_INTERNAL : OK;
    return done_obj(st, e, a);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptoaccount_public_identity(uint64_t h, RustCallStatus *st)
{
    Account *a = obj_enter(h, T_ACCOUNT, st);
    if (!a) return (RustBuffer){ 0 };
    Buf out = { 0 };
    char fp[31];
    int e = fingerprint(a->ed, a->id.pub, fp);
    put_key(&out, a->ed), put_key(&out, a->id.pub), put_bytes(&out, fp, 30);
    obj_leave(a);
    return done_buf(st, e, &out);
}

/* count is a u8 (its low 8 bits count); the new one-time keys count as published once returned. */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptoaccount_publish_prekeys(uint64_t h, int32_t count_u8, RustCallStatus *st)
{
    Account *a = obj_enter(h, T_ACCOUNT, st);
    if (!a) return (RustBuffer){ 0 };
    Buf out = { 0 };
    int e = OK, count = count_u8 & 0xFF;
    put_u32(&out, (uint32_t)count);
    for (int i = 0; !e && i < count; i++) {
        if (a->n_otk == MAX_OTK) memmove(a->otk, a->otk + 1, sizeof(XKey) * --a->n_otk);
        XKey *k = &a->otk[a->n_otk];
        if (!(e = x25519_keygen(k->priv, k->pub))) a->n_otk++, e = put_bundle(&out, a, k, 0);
    }
    obj_leave(a);
    return done_buf(st, e, &out);
}

/* The previous fallback key stays usable for setups that were already under way. */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptoaccount_rotate_fallback_prekey(uint64_t h, RustCallStatus *st)
{
    Account *a = obj_enter(h, T_ACCOUNT, st);
    if (!a) return (RustBuffer){ 0 };
    Buf out = { 0 };
    XKey k;
    int e = x25519_keygen(k.priv, k.pub);
    if (!e) {
        a->fb[1] = a->fb[0], a->fb[0] = k;
        a->n_fb = a->n_fb < 2 ? a->n_fb + 1 : 2;
        e = put_bundle(&out, a, &k, 1);
    }
    wipe(&k, sizeof k);
    obj_leave(a);
    return done_buf(st, e, &out);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptoaccount_sign_identity_request(uint64_t h, RustBuffer body, RustCallStatus *st)
{
    Account *a = obj_enter(h, T_ACCOUNT, st);
    Buf out = { 0 };
    Slice m;
    uint8_t sig[64];
    int e = a ? arg_bytes(body, &m) : E_INTERNAL;
    if (!e && !(e = ed25519_sign(a->seed, m.p, m.n, sig))) put_b64(&out, sig, 64, 0);
    arg_free(body);
    if (!a) return (RustBuffer){ 0 };
    obj_leave(a);
    return done_buf(st, e, &out);
}

/* State: version 1, seed, identity key, one-time keys, fallback keys (private || public each). */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptoaccount_export_state(uint64_t h, RustBuffer key, RustCallStatus *st)
{
    Account *a = obj_enter(h, T_ACCOUNT, st);
    Buf state = { 0 }, out = { 0 };
    Slice k;
    int e = a ? arg_bytes(key, &k) : E_INTERNAL;
    if (!e) {
        put_u8(&state, 1), put(&state, a->seed, 32), put(&state, &a->id, 64);
        put_u32(&state, a->n_otk), put(&state, a->otk, 64 * a->n_otk);
        put_u32(&state, a->n_fb), put(&state, a->fb, 64 * a->n_fb);
        e = pickle_seal("ra1", k, &state, &out);
    }
    buf_wipe(&state);
    arg_free(key);
    if (!a) return (RustBuffer){ 0 };
    obj_leave(a);
    return done_buf(st, e, &out);
}

EXPORT uint64_t uniffi_relay_crypto_fn_constructor_cryptoaccount_restore(RustBuffer pickle, RustBuffer key, RustCallStatus *st)
{
    Account *a = obj_new(sizeof *a, T_ACCOUNT, NULL);
    Buf state = { 0 };
    Slice k;
    int e = arg_bytes(key, &k);
    if (!e) e = pickle_open("ra1", arg_str(pickle), k, &state);
    if (!e) {
        Rd r = { state.p, state.n, 0, 0 };
        const uint8_t *p;
        if (get_u8(&r) != 1 || !(p = get(&r, 32))) r.bad = 1;
        else memcpy(a->seed, p, 32);
        if ((p = get(&r, 64))) memcpy(&a->id, p, 64);
        if ((a->n_otk = get_u32(&r)) <= MAX_OTK && (p = get(&r, 64 * a->n_otk))) memcpy(a->otk, p, 64 * a->n_otk);
        else r.bad = 1;
        if ((a->n_fb = get_u32(&r)) <= 2 && (p = get(&r, 64 * a->n_fb))) memcpy(a->fb, p, 64 * a->n_fb);
        else r.bad = 1;
        e = !rd_ok(&r) ? E_STATE_UNREADABLE : account_keys(a);
    }
    buf_wipe(&state);
    arg_free(pickle), arg_free(key);
    return done_obj(st, e, a);
}

/* ---- sessions ---- */

static int session_keys(Session *s, const uint8_t dh[96], const uint8_t ika[32], const uint8_t ikb[32],
                        const uint8_t eph[32], const uint8_t otk[32], int initiator)
{
    uint8_t info[16 + 128], okm[80];
    memcpy(info, "relay-session-v1", 16);
    memcpy(info + 16, ika, 32), memcpy(info + 48, ikb, 32), memcpy(info + 80, eph, 32), memcpy(info + 112, otk, 32);
    if (hkdf(NULL, 0, dh, 96, info, sizeof info, okm, sizeof okm)) return E_INTERNAL;
    memcpy(initiator ? s->send_ck : s->recv_ck, okm, 32);
    memcpy(initiator ? s->recv_ck : s->send_ck, okm + 32, 32);
    memcpy(s->sid, okm + 64, 16);
    memcpy(s->own, initiator ? ika : ikb, 32), memcpy(s->peer, initiator ? ikb : ika, 32);
    memcpy(s->eph, eph, 32), memcpy(s->otk, otk, 32);
    s->setup = (uint8_t)initiator;
    wipe(okm, sizeof okm);
    return OK;
}

static int chain_step(uint8_t ck[32], uint8_t mk[32])
{
    static const uint8_t one = 1, two = 2;
    uint8_t next[32];
    int e = hmac256(ck, 32, &one, 1, mk) || hmac256(ck, 32, &two, 1, next) ? E_INTERNAL : OK;
    memcpy(ck, next, 32);
    wipe(next, 32);
    return e;
}

EXPORT uint64_t uniffi_relay_crypto_fn_method_cryptoaccount_start_session(uint64_t h, RustBuffer bundle, RustBuffer their_ed25519, RustCallStatus *st)
{
    Account *a = obj_enter(h, T_ACCOUNT, st);
    Session *s = obj_new(sizeof *s, T_SESSION, NULL);
    Rd r = { bundle.data, bundle.data && bundle.len > 0 ? (size_t)bundle.len : 0, 0, 0 };
    Slice ed_s = get_bytes(&r), curve_s = get_bytes(&r), otk_s = get_bytes(&r);
    uint8_t fallback = get_u8(&r), ed[32], their[32], curve[32], otk[32], sig[64], m[80], dh[96];
    Slice sig_s = get_bytes(&r);
    XKey eph;
    size_t n;
    int e = !a ? E_INTERNAL : !rd_ok(&r) || key_decode(ed_s, ed) || key_decode(curve_s, curve)
            || key_decode(otk_s, otk) ? E_INVALID_INPUT : OK;
    if (!e && (key_decode(arg_str(their_ed25519), their) || memcmp(their, ed, 32))) e = E_IDENTITY_MISMATCH;
    if (!e && (sig_s.n > 88 || b64_decode(sig_s.p, sig_s.n, 0, sig, &n) || n != 64
               || ed25519_verify(ed, m, prekey_message(curve, otk, fallback, m), sig, 64)))
        e = E_BAD_SIGNATURE;
    if (!e) e = x25519_keygen(eph.priv, eph.pub);
    if (!e && (x25519(a->id.priv, otk, dh) || x25519(eph.priv, curve, dh + 32) || x25519(eph.priv, otk, dh + 64)))
        e = E_SESSION_SETUP;
    if (!e) e = session_keys(s, dh, a->id.pub, curve, eph.pub, otk, 1);
    wipe(&eph, sizeof eph), wipe(dh, sizeof dh);
    arg_free(bundle), arg_free(their_ed25519);
    if (!a) {
        obj_free(s);
        return 0;
    }
    obj_leave(a);
    return done_obj(st, e, s);
}

static void add_skipped(Session *s, uint32_t n, const uint8_t mk[32])
{
    if (s->n_skip == MAX_SKIP) memmove(s->skip, s->skip + 1, sizeof(Skipped) * --s->n_skip);
    s->skip[s->n_skip].n = n;
    memcpy(s->skip[s->n_skip++].mk, mk, 32);
}

/* Decrypts an envelope of this session into pt; the ratchet moves only when it succeeds. */
static int session_open(Session *s, const Inbound *in, Buf *pt)
{
    uint8_t ck[32], mk[32];
    int hit = -1, e = OK;
    if (memcmp(in->sid, s->sid, 16) || memcmp(in->sender, s->peer, 32)) return E_DECRYPT;
    if (in->counter < s->recv_n) {
        for (uint32_t i = 0; i < s->n_skip; i++)
            if (s->skip[i].n == in->counter) hit = (int)i;
        if (hit < 0) return E_DECRYPT; /* replayed or too old */
        memcpy(mk, s->skip[hit].mk, 32);
    } else {
        if (in->counter - s->recv_n > MAX_SKIP) return E_DECRYPT;
        memcpy(ck, s->recv_ck, 32);
        for (uint32_t i = s->recv_n; !e && i <= in->counter; i++) e = chain_step(ck, mk);
    }
    size_t ct = in->frame.n - in->head;
    if (!e) e = gcm_open(mk, in->nonce, in->frame.p, in->head, in->frame.p + in->head, ct, buf_extend(pt, ct - 16));
    if (!e && hit >= 0) {
        memmove(s->skip + hit, s->skip + hit + 1, sizeof(Skipped) * (--s->n_skip - (uint32_t)hit));
    } else if (!e) {
        for (; s->recv_n < in->counter; s->recv_n++) chain_step(s->recv_ck, mk), add_skipped(s, s->recv_n, mk);
        memcpy(s->recv_ck, ck, 32);
        s->recv_n = in->counter + 1;
    }
    if (!e) s->setup = 0; /* the peer has the session: no more setup frames */
    wipe(ck, 32), wipe(mk, 32);
    return e;
}

/* The second argument is the sender's expected identity Curve25519 key. */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptoaccount_accept_session(uint64_t h, uint64_t envelope, RustBuffer their_curve25519, RustCallStatus *st)
{
    Account *a = obj_enter(h, T_ACCOUNT, st);
    Inbound *in = a ? obj_enter(envelope, T_INBOUND, st) : NULL;
    Session *s = obj_new(sizeof *s, T_SESSION, NULL);
    Buf out = { 0 }, pt = { 0 };
    uint8_t expected[32], dh[96];
    XKey *k = NULL;
    uint32_t ki = 0; /* index of k; below n_otk it is a one-time key */
    int e = !in ? E_INTERNAL : !in->setup ? E_SESSION_SETUP : OK;
    if (!e && (key_decode(arg_str(their_curve25519), expected) || memcmp(expected, in->sender, 32)))
        e = E_IDENTITY_MISMATCH;
    for (uint32_t i = 0; !e && !k && i < a->n_otk + a->n_fb; i++) {
        XKey *c = i < a->n_otk ? &a->otk[i] : &a->fb[i - a->n_otk];
        if (!memcmp(c->pub, in->otk, 32)) k = c, ki = i;
    }
    if (!e && !k) e = E_SESSION_SETUP; /* unknown or already used one-time key */
    if (!e && (x25519(k->priv, in->sender, dh) || x25519(a->id.priv, in->eph, dh + 32) || x25519(k->priv, in->eph, dh + 64)))
        e = E_SESSION_SETUP;
    if (!e) e = session_keys(s, dh, in->sender, a->id.pub, in->eph, in->otk, 0);
    if (!e && memcmp(s->sid, in->sid, 16)) e = E_SESSION_SETUP;
    if (!e) e = session_open(s, in, &pt);
    if (!e && ki < a->n_otk) { /* a one-time key is used up; fallback keys stay */
        memmove(&a->otk[ki], &a->otk[ki + 1], sizeof(XKey) * (--a->n_otk - ki));
        wipe(&a->otk[a->n_otk], sizeof(XKey));
    }
    wipe(dh, sizeof dh);
    arg_free(their_curve25519);
    if (in) obj_leave(in);
    if (a) obj_leave(a);
    if (!in) {
        obj_free(s);
        return (RustBuffer){ 0 };
    }
    if (!e) put_u64(&out, handle_new(s)), put_bytes(&out, pt.p, pt.n);
    else obj_free(s);
    buf_wipe(&pt);
    return done_buf(st, e, &out);
}

/* A new envelope id: 12 bytes of ordered base-52 digits, 4 random bytes. */
static int envelope_id(uint8_t id[16])
{
    static uint64_t last;
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    uint64_t now = ((uint64_t)ts.tv_sec * 1000 + (uint64_t)ts.tv_nsec / 1000000) << 20, prev, v;
    prev = __atomic_load_n(&last, __ATOMIC_SEQ_CST);
    do v = now > prev ? now : prev + 1;
    while (!__atomic_compare_exchange_n(&last, &prev, v, 0, __ATOMIC_SEQ_CST, __ATOMIC_SEQ_CST));
    uint8_t digit[16];
    for (int i = 15; i >= 0; i--) digit[i] = v % 52, v /= 52;
    for (int i = 0; i < 4; i++)
        id[3 * i] = digit[4 * i] << 2 | digit[4 * i + 1] >> 4,
        id[3 * i + 1] = digit[4 * i + 1] << 4 | digit[4 * i + 2] >> 2,
        id[3 * i + 2] = digit[4 * i + 2] << 6 | digit[4 * i + 3];
    return rnd(id + 12, 4);
}

EXPORT uint64_t uniffi_relay_crypto_fn_method_cryptosession_encrypt(uint64_t h, RustBuffer plaintext, RustCallStatus *st)
{
    Session *s = obj_enter(h, T_SESSION, st);
    Outbound *o = obj_new(sizeof *o, T_OUTBOUND, drop_outbound);
    Buf f = { 0 };
    Slice pt;
    uint8_t mk[32], id[16], nonce[12];
    int e = !s ? E_INTERNAL : arg_bytes(plaintext, &pt);
    if (!e && pt.n > MAX_PAYLOAD) e = E_TOO_LARGE;
    if (!e && (envelope_id(id) || rnd(nonce, 12) || chain_step(s->send_ck, mk))) e = E_ENCRYPT;
    if (!e) {
        put_u8(&f, 1), put_u8(&f, s->setup), put(&f, s->sid, 16), put(&f, s->own, 32);
        if (s->setup) put(&f, s->eph, 32), put(&f, s->otk, 32);
        put_u32(&f, s->send_n++), put(&f, id, 16), put(&f, nonce, 12);
        size_t head = f.n;
        uint8_t *ct = buf_extend(&f, pt.n + 16);
        e = gcm_seal(mk, nonce, f.p, head, pt.p, pt.n, ct);
    }
    if (!e) {
        put_b64(&o->id, id, 16, 1);
        put(&o->body, "r1.", 3), put_b64(&o->body, f.p, f.n, 1);
    }
    wipe(mk, 32), buf_wipe(&f);
    arg_free(plaintext);
    if (!s) {
        obj_free(o);
        return 0;
    }
    obj_leave(s);
    return done_obj(st, e, o);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptosession_decrypt(uint64_t h, uint64_t envelope, RustCallStatus *st)
{
    Session *s = obj_enter(h, T_SESSION, st);
    Inbound *in = s ? obj_enter(envelope, T_INBOUND, st) : NULL;
    Buf out = { 0 }, pt = { 0 };
    if (!in) {
        if (s) obj_leave(s);
        return (RustBuffer){ 0 };
    }
    int e = session_open(s, in, &pt);
    if (!e) put_bytes(&out, pt.p, pt.n);
    buf_wipe(&pt);
    obj_leave(in), obj_leave(s);
    return done_buf(st, e, &out);
}

/* State: version 1, sid, own, peer, setup, eph, otk, send ck+n, recv ck+n, skipped keys. */
EXPORT RustBuffer uniffi_relay_crypto_fn_method_cryptosession_export_state(uint64_t h, RustBuffer key, RustCallStatus *st)
{
    Session *s = obj_enter(h, T_SESSION, st);
    Buf state = { 0 }, out = { 0 };
    Slice k;
    int e = s ? arg_bytes(key, &k) : E_INTERNAL;
    if (!e) {
        put_u8(&state, 1), put(&state, s->sid, 16), put(&state, s->own, 32), put(&state, s->peer, 32);
        put_u8(&state, s->setup), put(&state, s->eph, 32), put(&state, s->otk, 32);
        put(&state, s->send_ck, 32), put_u32(&state, s->send_n), put(&state, s->recv_ck, 32), put_u32(&state, s->recv_n);
        put_u32(&state, s->n_skip);
        for (uint32_t i = 0; i < s->n_skip; i++) put_u32(&state, s->skip[i].n), put(&state, s->skip[i].mk, 32);
        e = pickle_seal("rs1", k, &state, &out);
    }
    buf_wipe(&state);
    arg_free(key);
    if (!s) return (RustBuffer){ 0 };
    obj_leave(s);
    return done_buf(st, e, &out);
}

static void take(Rd *r, void *to, size_t n)
{
    const uint8_t *p = get(r, n);
    if (p) memcpy(to, p, n);
}

EXPORT uint64_t uniffi_relay_crypto_fn_constructor_cryptosession_restore(RustBuffer pickle, RustBuffer key, RustCallStatus *st)
{
    Session *s = obj_new(sizeof *s, T_SESSION, NULL);
    Buf state = { 0 };
    Slice k;
    int e = arg_bytes(key, &k);
    if (!e) e = pickle_open("rs1", arg_str(pickle), k, &state);
    if (!e) {
        Rd r = { state.p, state.n, 0, 0 };
        if (get_u8(&r) != 1) r.bad = 1;
        take(&r, s->sid, 16), take(&r, s->own, 32), take(&r, s->peer, 32);
        s->setup = get_u8(&r), take(&r, s->eph, 32), take(&r, s->otk, 32);
        take(&r, s->send_ck, 32), s->send_n = get_u32(&r), take(&r, s->recv_ck, 32), s->recv_n = get_u32(&r);
        if ((s->n_skip = get_u32(&r)) > MAX_SKIP) r.bad = 1, s->n_skip = 0;
        for (uint32_t i = 0; i < s->n_skip; i++) s->skip[i].n = get_u32(&r), take(&r, s->skip[i].mk, 32);
        if (!rd_ok(&r)) e = E_STATE_UNREADABLE;
    }
    buf_wipe(&state);
    arg_free(pickle), arg_free(key);
    return done_obj(st, e, s);
}

/* ---- envelopes ---- */

/* The relay's envelope id comes first, the body second. */
EXPORT uint64_t uniffi_relay_crypto_fn_constructor_inboundenvelope_from_wire(RustBuffer id, RustBuffer body, RustCallStatus *st)
{
    Inbound *in = obj_new(sizeof *in, T_INBOUND, drop_inbound);
    Slice ids = arg_str(id), b = arg_str(body);
    size_t n = 0;
    int e = b.n < 3 || memcmp(b.p, "r1.", 3) ? E_INVALID_INPUT : OK;
    if (!e) e = b64_decode(b.p + 3, b.n - 3, 1, buf_extend(&in->frame, b.n), &n);
    in->frame.n = n;
    if (!e) {
        Rd r = { in->frame.p, n, 0, 0 };
        uint8_t version = get_u8(&r), type = get_u8(&r);
        in->setup = type == 1;
        in->sid = get(&r, 16), in->sender = get(&r, 32);
        if (in->setup) in->eph = get(&r, 32), in->otk = get(&r, 32);
        in->counter = get_u32(&r);
        const uint8_t *eid = get(&r, 16);
        in->nonce = get(&r, 12);
        in->head = r.pos;
        if (version != 1 || type > 1 || r.bad || !get(&r, 16)) e = E_INVALID_INPUT;
        else put_b64(&in->id, eid, 16, 1);
    }
    if (!e && (in->id.n != ids.n || memcmp(in->id.p, ids.p, ids.n))) e = E_ENVELOPE_MISMATCH;
    if (!e) put(&in->body, b.p, b.n);
    arg_free(id), arg_free(body);
    return done_obj(st, e, in);
}

static RustBuffer text_of(uint64_t h, int type, size_t field, RustCallStatus *st)
{
    Obj *o = obj_enter(h, type, st);
    if (!o) return (RustBuffer){ 0 };
    Buf out = { 0 }, *b = (Buf *)((char *)o + field);
    put(&out, b->p, b->n);
    obj_leave(o);
    return done_buf(st, OK, &out);
}

EXPORT RustBuffer uniffi_relay_crypto_fn_method_inboundenvelope_id(uint64_t h, RustCallStatus *st)
{ return text_of(h, T_INBOUND, offsetof(Inbound, id), st); }
EXPORT RustBuffer uniffi_relay_crypto_fn_method_inboundenvelope_body(uint64_t h, RustCallStatus *st)
{ return text_of(h, T_INBOUND, offsetof(Inbound, body), st); }
EXPORT RustBuffer uniffi_relay_crypto_fn_method_outboundenvelope_id(uint64_t h, RustCallStatus *st)
{ return text_of(h, T_OUTBOUND, offsetof(Outbound, id), st); }
EXPORT RustBuffer uniffi_relay_crypto_fn_method_outboundenvelope_body(uint64_t h, RustCallStatus *st)
{ return text_of(h, T_OUTBOUND, offsetof(Outbound, body), st); }

EXPORT RustBuffer uniffi_relay_crypto_fn_method_inboundenvelope_claimed_sender_curve25519(uint64_t h, RustCallStatus *st)
{
    Inbound *in = obj_enter(h, T_INBOUND, st);
    if (!in) return (RustBuffer){ 0 };
    Buf out = { 0 };
    put_b64(&out, in->sender, 32, 0);
    obj_leave(in);
    return done_buf(st, OK, &out);
}

EXPORT int8_t uniffi_relay_crypto_fn_method_inboundenvelope_is_session_setup(uint64_t h, RustCallStatus *st)
{
    Inbound *in = obj_enter(h, T_INBOUND, st);
    if (!in) return 0;
    int8_t setup = (int8_t)in->setup;
    obj_leave(in);
    return setup;
}

/* ---- top-level functions ---- */

EXPORT int32_t uniffi_relay_crypto_fn_func_max_payload_bytes(RustCallStatus *st)
{
    (void)st;
    return MAX_PAYLOAD;
}

EXPORT RustBuffer uniffi_relay_crypto_fn_func_contact_fingerprint(RustBuffer ed25519, RustBuffer curve25519, RustCallStatus *st)
{
    uint8_t ed[32], curve[32];
    char fp[31];
    Buf out = { 0 };
    int e = key_decode(arg_str(ed25519), ed) || key_decode(arg_str(curve25519), curve) ? E_INVALID_INPUT : OK;
    if (!e && !(e = fingerprint(ed, curve, fp))) put(&out, fp, 30);
    arg_free(ed25519), arg_free(curve25519);
    return done_buf(st, e, &out);
}

/* Both fingerprints, recomputed from the keys, sorted and joined: 60 digits, order-independent. */
EXPORT RustBuffer uniffi_relay_crypto_fn_func_safety_number(RustBuffer first, RustBuffer second, RustCallStatus *st)
{
    char fp[2][31];
    int e = OK;
    for (int i = 0; i < 2 && !e; i++) {
        RustBuffer b = i ? second : first;
        Rd r = { b.data, b.data && b.len > 0 ? (size_t)b.len : 0, 0, 0 };
        Slice ed_s = get_bytes(&r), curve_s = get_bytes(&r);
        uint8_t ed[32], curve[32];
        get_bytes(&r);
        e = !rd_ok(&r) || key_decode(ed_s, ed) || key_decode(curve_s, curve) ? E_INVALID_INPUT : fingerprint(ed, curve, fp[i]);
    }
    Buf out = { 0 };
    if (!e) {
        int lo = strcmp(fp[0], fp[1]) > 0;
        put(&out, fp[lo], 30), put(&out, fp[!lo], 30);
    }
    arg_free(first), arg_free(second);
    return done_buf(st, e, &out);
}

static int verify_with_key(Slice key, Slice sig, Slice msg)
{
    uint8_t k[32];
    return key_decode(key, k) ? E_INVALID_INPUT : ed25519_verify(k, msg.p, msg.n, sig.p, sig.n);
}

/* Ed25519 signature (64 raw bytes) by the base64 key over the UTF-8 payload string. */
EXPORT void uniffi_relay_crypto_fn_func_identity_request_verify(RustBuffer key, RustBuffer signature, RustBuffer payload, RustCallStatus *st)
{
    Slice sig;
    int e = arg_bytes(signature, &sig);
    if (!e) e = verify_with_key(arg_str(key), sig, arg_str(payload));
    arg_free(key), arg_free(signature), arg_free(payload);
    if (e) status_error(st, e);
}

/* Ed25519 signature by the base64 key over the canonical body (the key proof is not checked here). */
EXPORT void uniffi_relay_crypto_fn_func_market_signature_verify(RustBuffer signature, RustBuffer key, RustBuffer body, RustBuffer proof, RustCallStatus *st)
{
    Slice sig, msg, pr;
    int e = arg_bytes(signature, &sig) || arg_bytes(body, &msg) || arg_bytes(proof, &pr) ? E_INVALID_INPUT : OK;
    if (!e) e = verify_with_key(arg_str(key), sig, msg);
    arg_free(signature), arg_free(key), arg_free(body), arg_free(proof);
    if (e) status_error(st, e);
}

/* Ed25519 signature over data; the key is raw (32 bytes) or X.509 SubjectPublicKeyInfo (44 bytes). */
EXPORT void uniffi_relay_crypto_fn_func_update_manifest_verify(RustBuffer signature, RustBuffer pubkey, RustBuffer data, RustCallStatus *st)
{
    static const uint8_t spki[12] = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };
    Slice sig, k, msg;
    int e = arg_bytes(signature, &sig) || arg_bytes(pubkey, &k) || arg_bytes(data, &msg) ? E_INVALID_INPUT : OK;
    if (!e && k.n == 44 && !memcmp(k.p, spki, 12)) k.p += 12, k.n = 32;
    if (!e) e = k.n != 32 ? E_INVALID_INPUT : ed25519_verify(k.p, msg.p, msg.n, sig.p, sig.n);
    arg_free(signature), arg_free(pubkey), arg_free(data);
    if (e) status_error(st, e);
}

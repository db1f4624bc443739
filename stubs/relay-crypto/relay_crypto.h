/*
 * Local stand-in for the app's native crypto library relay_crypto (librelay_crypto.so), written in
 * C over OpenSSL's libcrypto. This header holds what the four source files share: the UniFFI
 * structs JNA passes (RustBuffer, ForeignBytes, RustCallStatus), the CryptoError tags, the byte
 * writer/reader used for the UniFFI serialization, object handles and the crypto primitives.
 */
#ifndef RELAY_CRYPTO_H
#define RELAY_CRYPTO_H

#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

#define EXPORT __attribute__((visibility("default")))

typedef struct { int64_t capacity; int64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

/* CryptoError tags as FfiConverterTypeCryptoError reads them; E_INTERNAL becomes a panic (code 2). */
enum {
    OK = 0, E_INVALID_INPUT = 1, E_TOO_LARGE, E_BAD_SIGNATURE, E_IDENTITY_MISMATCH, E_SESSION_SETUP,
    E_ENCRYPT, E_DECRYPT, E_ENVELOPE_MISMATCH, E_STATE_UNREADABLE, E_INTERNAL = -1
};

#define MAX_PAYLOAD (256 * 1024) /* largest plaintext CryptoSession.encrypt takes */

/* Growable byte string; put_bytes writes UniFFI's i32 big-endian length before the bytes. */
typedef struct { uint8_t *p; size_t n, cap; } Buf;
uint8_t *buf_extend(Buf *b, size_t n);
void put(Buf *b, const void *p, size_t n);
void put_u8(Buf *b, uint8_t v);
void put_u32(Buf *b, uint32_t v);
void put_u64(Buf *b, uint64_t v);
void put_bytes(Buf *b, const void *p, size_t n);
void put_b64(Buf *b, const uint8_t *p, size_t n, int url);
void put_b64_field(Buf *b, const uint8_t *p, size_t n); /* record String: i32 length + base64 */
void buf_wipe(Buf *b);

typedef struct { const uint8_t *p; size_t n; } Slice;
typedef struct { const uint8_t *p; size_t n, pos; int bad; } Rd;
const uint8_t *get(Rd *r, size_t n);
uint8_t get_u8(Rd *r);
uint32_t get_u32(Rd *r);
uint64_t get_u64(Rd *r);
Slice get_bytes(Rd *r); /* i32 length + bytes */
int rd_ok(const Rd *r); /* nothing bad and nothing left over */
uint32_t be32(const uint8_t *p);

/* Arguments (consumed: arg_free releases them) and results. */
Slice arg_str(RustBuffer b);                /* top-level String: raw UTF-8 */
int arg_bytes(RustBuffer b, Slice *s);      /* byte[]: i32 length + bytes */
void arg_free(RustBuffer b);
RustBuffer done_buf(RustCallStatus *st, int e, Buf *out);
void status_error(RustCallStatus *st, int e);

/* Objects cross as u64 handles (0 is invalid); each handle holds one reference. */
enum { T_DECRYPTOR = 1, T_ENCRYPTOR, T_BACKUPKEY, T_ACCOUNT, T_SESSION, T_INBOUND, T_OUTBOUND, T_TICKET };
typedef struct Obj {
    int type, refs;
    size_t size;
    pthread_mutex_t mu;
    void (*drop)(struct Obj *);
} Obj;
void *obj_new(size_t size, int type, void (*drop)(Obj *));
void obj_free(void *o);
uint64_t handle_new(void *o);
uint64_t done_obj(RustCallStatus *st, int e, void *o); /* handle for o, or the error (o freed) */
void *obj_enter(uint64_t h, int type, RustCallStatus *st); /* consumes h, locks the object */
void obj_leave(void *o);

/* Primitives (prim.c); int results are OK or an error tag. */
int rnd(void *p, size_t n);
void wipe(void *p, size_t n);
int sha256(const void *p, size_t n, uint8_t out[32]);
int sha384(const void *p, size_t n, uint8_t out[48]);
int sha512(const void *p, size_t n, uint8_t out[64]);
int hmac256(const uint8_t *key, size_t kn, const void *p, size_t n, uint8_t out[32]);
int hkdf(const void *salt, size_t sn, const void *ikm, size_t in, const void *info, size_t fn,
         uint8_t *out, size_t n);
int pbkdf2(const void *pw, size_t pn, const void *salt, size_t sn, int iter, uint8_t out[32]);
int gcm_seal(const uint8_t key[32], const uint8_t iv[12], const void *aad, size_t an,
             const uint8_t *pt, size_t n, uint8_t *out);
int gcm_open(const uint8_t key[32], const uint8_t iv[12], const void *aad, size_t an,
             const uint8_t *ct, size_t n, uint8_t *out);
int x25519_keygen(uint8_t priv[32], uint8_t pub[32]);
int x25519_pub(const uint8_t priv[32], uint8_t pub[32]);
int x25519(const uint8_t priv[32], const uint8_t peer[32], uint8_t out[32]);
int ed25519_pub(const uint8_t seed[32], uint8_t pub[32]);
int ed25519_sign(const uint8_t seed[32], const void *m, size_t n, uint8_t sig[64]);
int ed25519_verify(const uint8_t pub[32], const void *m, size_t n, const uint8_t *sig, size_t sn);
int b64_decode(const uint8_t *s, size_t n, int url, uint8_t *out, size_t *outn);
int key_decode(Slice s, uint8_t out[32]);
int pickle_seal(const char *tag, Slice key, const Buf *state, Buf *out);
int pickle_open(const char *tag, Slice pickle, Slice key, Buf *state);

#endif

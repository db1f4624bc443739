/*
 * Local stand-in for the app's native crypto library relay_crypto: the primitives, each a thin
 * layer over OpenSSL's libcrypto (random bytes, SHA-2, HMAC/HKDF/PBKDF2 with SHA-256,
 * AES-256-GCM, X25519, Ed25519), base64 decoding, and the sealed text form every exported state
 * uses: "<tag>." + base64url(nonce(12) || AES-256-GCM(key, aad = tag, state)).
 */
#include "relay_crypto.h"

#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/kdf.h>
#include <openssl/rand.h>
#include <string.h>

int rnd(void *p, size_t n) { return RAND_bytes(p, (int)n) == 1 ? OK : E_INTERNAL; }

void wipe(void *p, size_t n) { if (p && n) OPENSSL_cleanse(p, n); }

static int digest(const EVP_MD *md, const void *p, size_t n, uint8_t *out)
{
    return EVP_Digest(p, n, out, NULL, md, NULL) == 1 ? OK : E_INTERNAL;
}

int sha256(const void *p, size_t n, uint8_t out[32]) { return digest(EVP_sha256(), p, n, out); }
int sha384(const void *p, size_t n, uint8_t out[48]) { return digest(EVP_sha384(), p, n, out); }
int sha512(const void *p, size_t n, uint8_t out[64]) { return digest(EVP_sha512(), p, n, out); }

int hmac256(const uint8_t *key, size_t kn, const void *p, size_t n, uint8_t out[32])
{
    return HMAC(EVP_sha256(), key, (int)kn, p, n, out, NULL) ? OK : E_INTERNAL;
}

int hkdf(const void *salt, size_t sn, const void *ikm, size_t in, const void *info, size_t fn,
         uint8_t *out, size_t n)
{
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_id(EVP_PKEY_HKDF, NULL);
    int ok = c && EVP_PKEY_derive_init(c) > 0 && EVP_PKEY_CTX_set_hkdf_md(c, EVP_sha256()) > 0
        && (!sn || EVP_PKEY_CTX_set1_hkdf_salt(c, salt, (int)sn) > 0)
        && EVP_PKEY_CTX_set1_hkdf_key(c, ikm, (int)in) > 0
        && EVP_PKEY_CTX_add1_hkdf_info(c, info, (int)fn) > 0 && EVP_PKEY_derive(c, out, &n) > 0;
    EVP_PKEY_CTX_free(c);
    return ok ? OK : E_INTERNAL;
}

int pbkdf2(const void *pw, size_t pn, const void *salt, size_t sn, int iter, uint8_t out[32])
{
    return PKCS5_PBKDF2_HMAC(pw, (int)pn, salt, (int)sn, iter, EVP_sha256(), 32, out) == 1 ? OK
                                                                                           : E_INTERNAL;
}

/* AES-256-GCM with a 12-byte nonce; the 16-byte tag follows the ciphertext. */
static int gcm(int enc, const uint8_t key[32], const uint8_t iv[12], const void *aad, size_t an,
               const uint8_t *in, size_t n, uint8_t *out)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int len, ok = c && EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, key, iv, enc) == 1
        && (!an || EVP_CipherUpdate(c, NULL, &len, aad, (int)an) == 1)
        && (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, (void *)(in + n)) == 1)
        && (!n || EVP_CipherUpdate(c, out, &len, in, (int)n) == 1)
        && EVP_CipherFinal_ex(c, out + n, &len) == 1
        && (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, out + n) == 1);
    EVP_CIPHER_CTX_free(c);
    return ok;
}

int gcm_seal(const uint8_t key[32], const uint8_t iv[12], const void *aad, size_t an,
             const uint8_t *pt, size_t n, uint8_t *out)
{
    return gcm(1, key, iv, aad, an, pt, n, out) ? OK : E_ENCRYPT;
}

/* n counts the tag; out receives n - 16 bytes. */
int gcm_open(const uint8_t key[32], const uint8_t iv[12], const void *aad, size_t an,
             const uint8_t *ct, size_t n, uint8_t *out)
{
    if (n < 16) return E_DECRYPT;
    if (gcm(0, key, iv, aad, an, ct, n - 16, out)) return OK;
    wipe(out, n - 16);
    return E_DECRYPT;
}

/* ---- Curve25519 keys, raw 32-byte form ---- */

static int raw_pub(int type, const uint8_t priv[32], uint8_t pub[32])
{
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(type, NULL, priv, 32);
    size_t n = 32;
    int ok = k && EVP_PKEY_get_raw_public_key(k, pub, &n) == 1 && n == 32;
    EVP_PKEY_free(k);
    return ok ? OK : E_INTERNAL;
}

int x25519_pub(const uint8_t priv[32], uint8_t pub[32]) { return raw_pub(EVP_PKEY_X25519, priv, pub); }
int ed25519_pub(const uint8_t seed[32], uint8_t pub[32]) { return raw_pub(EVP_PKEY_ED25519, seed, pub); }

int x25519_keygen(uint8_t priv[32], uint8_t pub[32])
{
    return rnd(priv, 32) ? E_INTERNAL : x25519_pub(priv, pub);
}

/* Fails (E_INTERNAL) for a low-order peer key, whose shared secret would be all zeros. */
int x25519(const uint8_t priv[32], const uint8_t peer[32], uint8_t out[32])
{
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
    EVP_PKEY *p = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer, 32);
    EVP_PKEY_CTX *c = k && p ? EVP_PKEY_CTX_new(k, NULL) : NULL;
    size_t n = 32;
    int ok = c && EVP_PKEY_derive_init(c) == 1 && EVP_PKEY_derive_set_peer(c, p) == 1
        && EVP_PKEY_derive(c, out, &n) == 1 && n == 32;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(k);
    EVP_PKEY_free(p);
    return ok ? OK : E_INTERNAL;
}

int ed25519_sign(const uint8_t seed[32], const void *m, size_t n, uint8_t sig[64])
{
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, seed, 32);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    size_t sn = 64;
    int ok = k && c && EVP_DigestSignInit(c, NULL, NULL, NULL, k) == 1
        && EVP_DigestSign(c, sig, &sn, m, n) == 1 && sn == 64;
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return ok ? OK : E_INTERNAL;
}

int ed25519_verify(const uint8_t pub[32], const void *m, size_t n, const uint8_t *sig, size_t sn)
{
    EVP_PKEY *k = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, pub, 32);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    int ok = k && c && sn == 64 && EVP_DigestVerifyInit(c, NULL, NULL, NULL, k) == 1
        && EVP_DigestVerify(c, sig, sn, m, n) == 1;
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return ok ? OK : E_BAD_SIGNATURE;
}

/* ---- base64 (standard or URL alphabet; padding optional) ---- */

int b64_decode(const uint8_t *s, size_t n, int url, uint8_t *out, size_t *outn)
{
    while (n && s[n - 1] == '=') n--;
    if (n % 4 == 1) return E_INVALID_INPUT;
    uint32_t v = 0;
    int bits = 0;
    size_t o = 0;
    for (size_t i = 0; i < n; i++) {
        int c = s[i];
        int d = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
            : c >= '0' && c <= '9' ? c - '0' + 52 : c == (url ? '-' : '+') ? 62
            : c == (url ? '_' : '/') ? 63 : -1;
        if (d < 0) return E_INVALID_INPUT;
        v = (v << 6 | (uint32_t)d) & 0xFFFF;
        if ((bits += 6) >= 8) out[o++] = (uint8_t)(v >> (bits -= 8));
    }
    *outn = o;
    return OK;
}

/* A public key as the app sees it: unpadded standard base64 of the raw 32 bytes (43 chars). */
int key_decode(Slice s, uint8_t out[32])
{
    uint8_t tmp[48];
    size_t n;
    if (s.n > 64 || b64_decode(s.p, s.n, 0, tmp, &n) || n != 32) return E_INVALID_INPUT;
    memcpy(out, tmp, 32);
    return OK;
}

/* ---- sealed state text ---- */

int pickle_seal(const char *tag, Slice key, const Buf *state, Buf *out)
{
    if (key.n != 32) return E_INVALID_INPUT;
    Buf raw = { 0 };
    uint8_t *p = buf_extend(&raw, 12 + state->n + 16);
    int e = rnd(p, 12);
    if (!e) e = gcm_seal(key.p, p, tag, strlen(tag), state->p, state->n, p + 12);
    if (!e) {
        put(out, tag, strlen(tag));
        put(out, ".", 1);
        put_b64(out, raw.p, raw.n, 1);
    }
    buf_wipe(&raw);
    return e;
}

/* Anything but a state sealed under this tag and key is E_STATE_UNREADABLE. */
int pickle_open(const char *tag, Slice pickle, Slice key, Buf *state)
{
    size_t tn = strlen(tag), n;
    if (key.n != 32) return E_INVALID_INPUT;
    if (pickle.n < tn + 1 || memcmp(pickle.p, tag, tn) || pickle.p[tn] != '.') return E_STATE_UNREADABLE;
    Buf raw = { 0 };
    uint8_t *p = buf_extend(&raw, pickle.n);
    int e = b64_decode(pickle.p + tn + 1, pickle.n - tn - 1, 1, p, &n) || n < 28 ? E_STATE_UNREADABLE : OK;
    if (!e && gcm_open(key.p, p, tag, tn, p + 12, n - 12, buf_extend(state, n - 28)))
        e = E_STATE_UNREADABLE;
    buf_wipe(&raw);
    return e;
}

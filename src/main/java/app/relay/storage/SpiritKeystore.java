/*
 * The Android keystore RSA keys behind Spirit Mode and the protected-media vault, one per purpose
 * and namespace. A secret is wrapped to the public key with RSA-OAEP (SpiritOaep); unwrapping
 * needs the cipher from unwrapCipher, which the keystore releases after a strong biometric.
 */
package app.relay.storage;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;

public final class SpiritKeystore {
    private final String suffix;

    public SpiritKeystore(String namespace) {
        this.suffix = namespace.isEmpty() ? "" : "." + namespace;
    }

    private String alias(Purpose purpose) {
        return purpose.alias + suffix;
    }

    private static KeyStore keyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        return keyStore;
    }

    /** Creates the purpose's key pair, replacing any earlier one. */
    public void generate(Purpose purpose) throws GeneralSecurityException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias(purpose), KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(3072)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true);
        if (Build.VERSION.SDK_INT >= 30) BiometricApiModelHelpers0.INSTANCE.applyUserAuthParameters(builder);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    /** Wraps [secret] (1 to 64 bytes) to the purpose's public key. */
    public byte[] wrap(Purpose purpose, byte[] secret) throws GeneralSecurityException, SpiritKeyInvalidatedException {
        java.security.cert.Certificate certificate = keyStore().getCertificate(alias(purpose));
        if (certificate == null) throw new SpiritKeyInvalidatedException();
        return SpiritOaep.wrap(certificate.getPublicKey(), secret);
    }

    /** A decrypting cipher over the purpose's private key, to be authenticated before use. */
    public Cipher unwrapCipher(Purpose purpose) throws GeneralSecurityException, SpiritKeyInvalidatedException {
        java.security.Key key = keyStore().getKey(alias(purpose), null);
        if (!(key instanceof PrivateKey)) throw new SpiritKeyInvalidatedException();
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, SpiritOaep.PARAMS);
        } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
            throw new SpiritKeyInvalidatedException();
        }
        return cipher;
    }

    public void delete(Purpose purpose) throws GeneralSecurityException {
        keyStore().deleteEntry(alias(purpose));
    }

    /*
     * Each constant carries its own alias string in the final alias field.
     */
    /** The two Spirit keys, each under its own keystore alias. */
    public enum Purpose {
        SpiritMode("spirit.mode.v1"),
        ProtectedMedia("protected.media.v1");

        public final String alias;

        Purpose(String alias) {
            this.alias = alias;
        }
    }
}

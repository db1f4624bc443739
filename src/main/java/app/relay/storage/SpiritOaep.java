/*
 * Encrypts a secret of 1 to 64 bytes to an RSA public key with OAEP padding set by the shared
 * PARAMS spec. wrap rebuilds the key from its X.509 encoding through the RSA KeyFactory and then
 * encrypts with a fresh Cipher, so no state is kept between calls.
 */
package app.relay.storage;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import okhttp3.internal._UtilJvmKt$$ExternalSyntheticLambda0;

/**
 * RSA-OAEP SHA-256/MGF1 wrap of a short secret (1 to 64 bytes).
 */
public abstract class SpiritOaep {
	/**
	 * OAEP hashes with SHA-256 while MGF1 uses SHA-1 with the default empty label, so the receiver
	 * must decrypt with this same spec.
	 */
	public static final OAEPParameterSpec PARAMS = new OAEPParameterSpec(
			"SHA-256",
			"MGF1",
			MGF1ParameterSpec.SHA1,
			PSource.PSpecified.DEFAULT);

	/**
	 * Wrap {@code secret} for {@code recipientPublicKey}: RSA-OAEP-SHA256 with
	 * the SHA-1/MGF1 parameter.
	 */
	public static byte[] wrap(PublicKey recipientPublicKey, byte[] secret) throws
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidKeySpecException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		int length = secret.length;
		// The check passes lengths 1 through 64, so a 32-byte secret is wrapped, while an empty or
		// 65-byte one never reaches the cipher.
		if (1 <= length && length < 65) {
			// Re-encoding turns any RSA PublicKey into one from the installed provider.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(
							new X509EncodedKeySpec(recipientPublicKey.getEncoded()));
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			// Passing PARAMS replaces the transformation's default OAEP parameters.
			cipher.init(Cipher.ENCRYPT_MODE, key, PARAMS);
			return cipher.doFinal(secret);
		}
		_UtilJvmKt$$ExternalSyntheticLambda0.m$1("secret size");
		return null;
	}
}

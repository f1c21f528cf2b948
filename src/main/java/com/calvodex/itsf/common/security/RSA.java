/*
 * The string methods convert with a charset and Base64 and pass on to the byte methods. Those
 * decode the Base64 key text, build the key through KeyFactory, and run a new Cipher on each call.
 * One overload takes a ready PrivateKey instead. Keys are parsed on every call, and the only
 * stored state is the constant transformation.
 */
package com.calvodex.itsf.common.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * RSA with PKCS1 padding. Keys are given as Base64 text of their encoded form: a public key
 * (X.509) to encrypt, a private key (PKCS#8) to decrypt. Texts are exchanged in Base64. A failure
 * gives null from the text and byte methods.
 */
public class RSA implements CryptoAction {

	private static final Logger LOGGER = Logger.getLogger(RSA.class.getName());
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final RSA INSTANCE = new RSA();

	private RSA() {
	}

	public static RSA getInstance() {
		return INSTANCE;
	}

	@Override
	public String encrypt(String string, String key) {
		try {
			return encrypt(string, key, CHARENCODING);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Unable to encrypt", exp);
			return null;
		}
	}

	@Override
	public String decrypt(String str, String key) {
		try {
			return decrypt(str, key, CHARENCODING);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Unable to decrypt", exp);
			return null;
		}
	}

	/**
	 * Decrypts Base64 text with the given private key.
	 */
	public String decrypt(String str, PrivateKey key) {
		try {
			// Unlike the text-key path, every step runs inside this one try, so bad Base64 or a
			// wrong key also ends as null.
			return new String(crypt(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(str)), CHARENCODING);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Unable to decrypt", exp);
			return null;
		}
	}

	@Override
	public byte[] encrypt(byte[] data, String key) {
		try {
			// IllegalArgumentException covers key text that is not valid Base64.
			return crypt(Cipher.ENCRYPT_MODE, publicKey(key), data);
		} catch (GeneralSecurityException | IllegalArgumentException exp) {
			LOGGER.log(Level.SEVERE, "Unable to encrypt", exp);
			return null;
		}
	}

	@Override
	public byte[] decrypt(byte[] data, String key) {
		try {
			return crypt(Cipher.DECRYPT_MODE, privateKey(key), data);
		} catch (GeneralSecurityException | IllegalArgumentException exp) {
			LOGGER.log(Level.SEVERE, "Unable to decrypt", exp);
			return null;
		}
	}

	@Override
	public String encrypt(String string, String key, String charEncoding) throws Exception {
		// Charset.forName throws an unchecked exception for an unknown name; the two-argument
		// wrapper catches it.
		byte[] encrypted = encrypt(string.getBytes(Charset.forName(charEncoding)), key);
		return encrypted == null ? null : Base64.getEncoder().encodeToString(encrypted);
	}

	@Override
	public String decrypt(String str, String key, String charEncoding) throws Exception {
		// Bad Base64 in the data throws here, outside the byte method's catch.
		byte[] decrypted = decrypt(Base64.getDecoder().decode(str), key);
		return decrypted == null ? null : new String(decrypted, Charset.forName(charEncoding));
	}

	/**
	 * RSA encrypts only short data, so streams are refused.
	 */
	@Override
	public void encrypt(InputStream in, OutputStream out, String key) throws Exception {
		// Thrown before either stream is touched, so neither stream is closed.
		throw new UnsupportedOperationException("RSA does not encrypt streams"); //No I18N
	}

	private static byte[] crypt(int mode, Key key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		// With PKCS1 padding, input may be at most the modulus length minus 11 bytes, e.g. 245
		// bytes for a 2048-bit key. Longer input throws IllegalBlockSizeException, which the
		// callers catch.
		return cipher.doFinal(data);
	}

	private static Key publicKey(String key) throws GeneralSecurityException {
		// Passing PKCS#8 private key text here, or X.509 text to privateKey, fails with
		// InvalidKeySpecException.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
	}

	private static Key privateKey(String key) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
	}
}

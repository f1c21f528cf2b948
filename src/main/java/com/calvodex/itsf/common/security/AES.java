/*
 * The byte methods do the work: encryption puts a fresh random IV in front of the ciphertext, and
 * decryption splits it off again. The text methods wrap them with a charset and Base64, and the
 * stream method writes the same IV-then-ciphertext layout. Each call derives the key and builds a
 * new Cipher, so the shared singleton holds no per-call state.
 */
package com.calvodex.itsf.common.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. The 256-bit key is the SHA-256 digest of the key text, and
 * every output starts with its own random 16-byte IV. Texts are exchanged in Base64. A failure
 * gives null from the text and byte methods.
 */
public class AES implements CryptoAction {

	private static final Logger LOGGER = Logger.getLogger(AES.class.getName());
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * Equals the AES block size; the IV must be this long, and decryption takes exactly this many
	 * leading bytes as the IV.
	 */
	private static final int IV_LENGTH = 16;
	private static final AES INSTANCE = new AES();
	/**
	 * SecureRandom is thread-safe, so one instance serves every caller of the singleton.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private AES() {
	}

	public static AES getInstance() {
		return INSTANCE;
	}

	@Override
	public String encrypt(String string, String key) {
		try {
			// Failures from the charset or Base64 steps also land in this catch, so every failure
			// comes back as null.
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

	@Override
	public byte[] encrypt(byte[] data, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
			// copyOf gives an array of the final length with the IV in its first 16 bytes, and the
			// ciphertext fills the rest. Example: 20 input bytes pad to 32, giving a 48-byte
			// result.
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException exp) {
			LOGGER.log(Level.SEVERE, "Unable to encrypt", exp);
			return null;
		}
	}

	@Override
	public byte[] decrypt(byte[] data, String key) {
		try {
			// Input shorter than 16 bytes cannot hold an IV. Throwing here sends it through the
			// same logging and null return.
			if (data == null || data.length < IV_LENGTH) {
				throw new GeneralSecurityException("Data too short"); //No I18N
			}
			byte[] iv = Arrays.copyOf(data, IV_LENGTH);
			// Decrypts from offset 16 without copying the ciphertext. A wrong key normally shows
			// up as a padding failure, which is a GeneralSecurityException.
			return getCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException exp) {
			LOGGER.log(Level.SEVERE, "Unable to decrypt", exp);
			return null;
		}
	}

	@Override
	public String encrypt(String string, String key, String charEncoding) throws Exception {
		// A null string throws NullPointerException here; the two-argument wrapper turns it into
		// null.
		byte[] encrypted = encrypt(string.getBytes(charEncoding), key);
		return encrypted == null ? null : Base64.getEncoder().encodeToString(encrypted);
	}

	@Override
	public String decrypt(String str, String key, String charEncoding) throws Exception {
		// Invalid Base64 throws IllegalArgumentException here, outside the byte method's catch, so
		// it reaches the caller.
		byte[] decrypted = decrypt(Base64.getDecoder().decode(str), key);
		return decrypted == null ? null : new String(decrypted, charEncoding);
	}

	/**
	 * Writes the IV and then the encrypted stream; both streams are closed.
	 */
	@Override
	public void encrypt(InputStream in, OutputStream out, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		// The IV is written in clear before the cipher stream wraps out. This keeps the layout of
		// the byte method, so decrypt(byte[], key) can read the stored result.
		out.write(iv);
		// Closing the CipherOutputStream writes the final padded block and closes out; without the
		// close, the last block is lost.
		try (InputStream input = in; OutputStream output = new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE, key, iv))) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		}
	}

	private static Cipher getCipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		// Hashing fixes the key at 32 bytes whatever the text length, which selects AES-256. The
		// key text is always read as UTF-8, whatever charEncoding is.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}

/*
 * Extends the default authentication handler so that SHA-1 and SHA-512 passwords are hashed here
 * with MessageDigest, over the password bytes followed by the salt bytes. SHA-512 salts come from
 * BCrypt.gensalt(), and every other algorithm is left to the parent class.
 */
package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.authentication.DefaultAuthHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.mindrot.jbcrypt.BCrypt;

public class ADSSPAuthHandler extends DefaultAuthHandler {

	@Override
	public String getHashedPassword(String password, String salt, String algorithm) {
		if (password == null) {
			throw new NullPointerException("password is marked non-null but is null");
		} else if (salt == null) {
			throw new NullPointerException("salt is marked non-null but is null");
		}else if (algorithm == null) {
			throw new NullPointerException("algorithm is marked non-null but is null");
		  }
		// The match ignores case, so "sha-512" also takes this path. The digest input is the
		// password and then the salt, so reversing that order would make stored hashes stop
		// matching.
		if (algorithm.equalsIgnoreCase("SHA-1") || algorithm.equalsIgnoreCase("SHA-512")) {
			byte[] password_ba = AuthUtil.convertToByteArray(password);
			byte[] salt_ba = AuthUtil.convertToByteArray(salt);
			try {
				MessageDigest md = MessageDigest.getInstance(algorithm);
				md.update(password_ba);
				md.update(salt_ba);
				byte[] cipher = md.digest();
				return AuthUtil.convertToString(cipher);
			} catch (NoSuchAlgorithmException nsae) {
				throw new IllegalArgumentException("Invalid algorithm :: " + algorithm, nsae);
			}
		}
		return super.getHashedPassword(password, salt, algorithm);
	}

	@Override
	public String generateSalt(String algorithm) {
		// algorithm must be non-null here, because it is dereferenced without a check.
		if(algorithm.equalsIgnoreCase("SHA-512")){
			return BCrypt.gensalt();
		}
		return super.generateSalt(algorithm);
	};
}

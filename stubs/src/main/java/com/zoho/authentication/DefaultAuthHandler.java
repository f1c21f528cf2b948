/* Stand-in for the platform's password hashing handler: salted MessageDigest hashes, and bcrypt through jBCrypt. */
package com.zoho.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.mindrot.jbcrypt.BCrypt;

/**
 * The algorithm "bcrypt" uses a bcrypt salt; any other name is a JDK MessageDigest algorithm
 * applied to the password followed by the salt, Base64 encoded.
 */
public class DefaultAuthHandler {

    private static final SecureRandom RANDOM = new SecureRandom();

    public String getHashedPassword(String password, String salt, String algorithm) {
        if ("bcrypt".equalsIgnoreCase(algorithm)) {
            return BCrypt.hashpw(password, salt);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Invalid algorithm :: " + algorithm, e);
        }
    }

    public String generateSalt(String algorithm) {
        if ("bcrypt".equalsIgnoreCase(algorithm)) {
            return BCrypt.gensalt();
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }
}

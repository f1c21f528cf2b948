/* Stand-in for the RADIUS client's User-Password hiding (RFC 2865 section 5.2). */
package com.theorem.radius3;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class RADIUSEncrypt {

    /**
     * Pads the password with zeros to a multiple of 16 bytes and XORs each block with
     * MD5(secret + previous block), the first previous block being the request authenticator.
     */
    public static byte[] encrypt(byte[] password, byte[] secret, byte[] authenticator) {
        if (password.length > 128) {
            throw new IllegalArgumentException("A RADIUS password has at most 128 bytes");
        }
        byte[] result = Arrays.copyOf(password, Math.max(16, (password.length + 15) / 16 * 16));
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] previous = authenticator;
            for (int block = 0; block < result.length; block += 16) {
                md5.update(secret);
                md5.update(previous, previous == authenticator ? 0 : block - 16, 16);
                byte[] mask = md5.digest();
                for (int i = 0; i < 16; i++) {
                    result[block + i] ^= mask[i];
                }
                previous = result;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
        return result;
    }
}

/*
 * Builds random passwords from four character sets with a cryptographic random source. The length
 * starts at twelve and is raised to the domain policy's minimum when that can be read. One
 * character of each set is placed first, the rest are drawn from all four sets, and the array is
 * shuffled. Passwords that contain the user name are drawn again until one does not.
 */
package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.sym.adsm.common.server.ADHandler;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Random passwords that pass the domain's password policy: at least its minimum length (and
 * never under 12), with upper and lower case letters, digits and symbols, and without the user
 * name.
 */
public class PasswordGenerator {

    private static final Logger LOGGER = Logger.getLogger(PasswordGenerator.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
    static final String DIGITS = "23456789";
    static final String SYMBOLS = "!@#$%^&*-_=+?";
    static final int MIN_LENGTH = 12;

    public static String generatePassword(Long policyId, String userName, String domainName) {
        int length = MIN_LENGTH;
        try {
            Properties policy = ADHandler.getPasswordPolicy(domainName, 1L);
            // A missing minPwdLength gives "0", so 12 stays; a policy minimum of 8 gives 12 and
            // one of 16 gives 16. A value that fails to parse throws before the assignment, so 12
            // is kept.
            length = Math.max(length, Integer.parseInt(policy.getProperty("minPwdLength", "0")));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Password policy of " + domainName + " not read; length " + length + " used");
        }
        return generate(length, userName);
    }

    static String generate(int length, String userName) {
        String all = UPPER + LOWER + DIGITS + SYMBOLS;
        while (true) {
            char[] c = new char[length];
            // These four assignments make each set appear at least once; they need a length of at
            // least 4, which the generatePassword path always gives.
            c[0] = UPPER.charAt(RANDOM.nextInt(UPPER.length()));
            c[1] = LOWER.charAt(RANDOM.nextInt(LOWER.length()));
            c[2] = DIGITS.charAt(RANDOM.nextInt(DIGITS.length()));
            c[3] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
            for (int i = 4; i < length; i++) {
                c[i] = all.charAt(RANDOM.nextInt(all.length()));
            }
            // The shuffle moves the four guaranteed characters off the first positions, so no
            // position has a fixed character class.
            for (int i = length - 1; i > 0; i--) {
                int j = RANDOM.nextInt(i + 1);
                char t = c[i];
                c[i] = c[j];
                c[j] = t;
            }
            String password = new String(c);
            // The match ignores case, and names shorter than 3 characters are not checked; a
            // rejected password sends the loop round to draw a new one.
            if (userName == null || userName.length() < 3 || !password.toLowerCase(Locale.ENGLISH).contains(userName.toLowerCase(Locale.ENGLISH))) {
                return password;
            }
        }
    }
}

package com.calvodex.ela.server.security.cryptography;

import java.security.SecureRandom;

/**
 * Random secrets for the product's own keys.
 */
public final class PasswordGenerator {

    /** Length of a new password key. */
    public static final int KEY_LENGTH = 32;

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    private static final String SYMBOLS = "!@#$%^*_-+=";
    private static final String ALL = UPPER + LOWER + DIGITS + SYMBOLS;

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordGenerator() {
    }

    /**
     * A new {@link #KEY_LENGTH}-character key from a secure random source, holding at least one
     * upper-case letter, lower-case letter, digit and symbol.
     */
    public static String generatePasswordKey() {
        return generatePassword(KEY_LENGTH);
    }

    /**
     * A random password of the given length (at least 4), with each character class present.
     */
    private static String generatePassword(int length) {
        if (length < 4) {
            throw new IllegalArgumentException("Password length must be at least 4");
        }
        char[] chars = new char[length];
        chars[0] = pick(UPPER);
        chars[1] = pick(LOWER);
        chars[2] = pick(DIGITS);
        chars[3] = pick(SYMBOLS);
        for (int i = 4; i < length; i++) {
            chars[i] = pick(ALL);
        }
        for (int i = length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            char tmp = chars[i];
            chars[i] = chars[j];
            chars[j] = tmp;
        }
        return new String(chars);
    }

    private static char pick(String from) {
        return from.charAt(RANDOM.nextInt(from.length()));
    }
}

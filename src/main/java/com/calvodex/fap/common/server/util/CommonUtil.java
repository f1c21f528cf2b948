/*
 * Gives the file-audit server one place to reach the framework's persistence handles, row and
 * property readers, date, text and build helpers: each wrapper passes its arguments unchanged to
 * the framework method of the same name and returns its result. It also escapes text for a
 * JavaScript string literal and computes file digests, all through static methods with no shared
 * state.
 */
package com.calvodex.fap.common.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Server utilities of the file-audit part. Persistence, row, date and build helpers are those of
 * the framework's {@link com.calvodex.dsp.framework.utils.CommonUtil}.
 */
public final class CommonUtil {

    /**
     * Private so that only the static methods are used; no instance is ever made.
     */
    private CommonUtil() {
    }

    /**
     * The varargs flags go through as given, so a call with none reaches the framework with an
     * empty array.
     */
    public static Persistence getPersistence(boolean... flags) {
        return com.calvodex.dsp.framework.utils.CommonUtil.getPersistence(flags);
    }

    public static Persistence getPersistenceLite() {
        return com.calvodex.dsp.framework.utils.CommonUtil.getPersistenceLite();
    }

    public static ReadOnlyPersistence getCachedPersistence() {
        return com.calvodex.dsp.framework.utils.CommonUtil.getCachedPersistence();
    }

    public static String getDBServerName() {
        return com.calvodex.dsp.framework.utils.CommonUtil.getDBServerName();
    }

    public static ArrayList getList(DataObject obj, String[] propArray, String tableName) {
        return com.calvodex.dsp.framework.utils.CommonUtil.getList(obj, propArray, tableName);
    }

    public static Properties getProperties(DataObject obj, String tableName) {
        return com.calvodex.dsp.framework.utils.CommonUtil.getProperties(obj, tableName);
    }

    public static void addOrUpdateRow(String primaryKey, Object primaryKeyValue, Row row, String tableName) throws Exception {
        com.calvodex.dsp.framework.utils.CommonUtil.addOrUpdateRow(primaryKey, primaryKeyValue, row, tableName);
    }

    public static String formatDate(Long value) {
        return com.calvodex.dsp.framework.utils.CommonUtil.formatDate(value);
    }

    public static long getNoOfDays(Long longObj) {
        return com.calvodex.dsp.framework.utils.CommonUtil.getNoOfDays(longObj);
    }

    public static String escapeDN(String text) {
        return com.calvodex.dsp.framework.utils.CommonUtil.escapeDN(text);
    }

    public static String getStackTraceToString(Throwable e) {
        return com.calvodex.dsp.framework.utils.CommonUtil.getStackTraceToString(e);
    }

    public static String getBuildNumber() {
        return com.calvodex.dsp.framework.utils.CommonUtil.getBuildNumber();
    }

    public static String getAgentBuildNumber() {
        return com.calvodex.dsp.framework.utils.CommonUtil.getAgentBuildNumber();
    }

    public static String getProductVersion() {
        return com.calvodex.dsp.framework.utils.CommonUtil.getProductVersion();
    }

    public static boolean isDemo() {
        return com.calvodex.dsp.framework.utils.CommonUtil.isDemo();
    }

    /**
     * The text with the characters that would end or break a JavaScript string literal written
     * as \\uXXXX escapes.
     */
    public static String encodeJavaScript(String text) {
        // Null passes through as null rather than becoming empty text.
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length());
        // Works on UTF-16 units, so a character outside the basic plane becomes two escapes, one
        // for each surrogate, and each escape fits in four hex digits.
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '_' || c == '-') {
                encoded.append(c);
            } else {
                encoded.append(String.format("\\u%04x", (int) c));
            }
        }
        return encoded.toString();
    }

    /** The MD5 digest of the file's content as lower-case hex. */
    public static String computeMD5Hash(Path file) throws IOException, NoSuchAlgorithmException {
        return computeHash(file, "MD5");
    }

    /** The SHA-256 digest of the file's content as lower-case hex. */
    public static String computeSHA256Hash(Path file) throws IOException, NoSuchAlgorithmException {
        return computeHash(file, "SHA-256");
    }

    private static String computeHash(Path file, String algorithm) throws IOException, NoSuchAlgorithmException {
        // MD5 and SHA-256 must be present on every Java platform, so the declared
        // NoSuchAlgorithmException does not arise for the two callers here.
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = Files.newInputStream(file)) {
            // Reads 8192 bytes at a time, so a large file is digested without being held in
            // memory; the try block closes the stream even when a read fails.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The formatter treats a negative byte as unsigned, so each byte gives exactly two
            // digits: 32 characters for MD5 and 64 for SHA-256.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

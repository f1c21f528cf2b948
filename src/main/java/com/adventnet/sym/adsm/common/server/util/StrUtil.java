/*
 * String checks and encoders with no shared state; each method works on its argument alone. The
 * encoding and escaping methods return null for null input, while isEmpty treats null as empty and
 * isValidEmailID treats it as invalid.
 */
package com.adventnet.sym.adsm.common.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * String helpers of the older library.
 */
public class StrUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isValidEmailID(String mailId) {
        return mailId != null && EMAIL.matcher(mailId.trim()).matches();
    }

    /** As the browser's encodeURIComponent: UTF-8 percent-encoding that keeps A-Z a-z 0-9 - _ . ! ~ * ' ( ). */
    public static String encodeURIComponent(String s) {
        if (s == null) {
            return null;
        }
        try {
            // URLEncoder writes a space as '+' and percent-encodes ! ' ( ) ~, so these are put
            // back: "a b!" becomes "a+b%21", then "a%20b!".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
                    .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Escapes the text for use inside a JSON string literal. */
    public static String jsonEscape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Quotes the text as one argument of a POSIX shell command run over SSH. */
    public static String sshEscape(String s) {
        if (s == null) {
            return null;
        }
        // Each embedded single quote closes the quoted run, adds an escaped quote and reopens it,
        // so it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}

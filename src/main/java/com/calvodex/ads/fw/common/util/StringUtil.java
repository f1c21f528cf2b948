package com.calvodex.ads.fw.common.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and escaping of texts.
 */
public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[A-Za-z!][^>]*>");
    private static final String ES_SPECIAL_CHARACTERS = "+-=&|><!(){}[]^\"~*?:\\/";

    /**
     * The kinds of deterministic random bit generators a random code can be made with.
     */
    public enum SecureRandomDRBGType {
        CTR_DRBG
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * A valid address in one of the domains, or in any domain when none is given.
     */
    public static boolean isValidEmail(String email, String[] allowedDomains) {
        if (!isValidEmail(email)) {
            return false;
        }
        if (allowedDomains == null || allowedDomains.length == 0) {
            return true;
        }
        String domain = email.trim().substring(email.trim().indexOf('@') + 1).toLowerCase(Locale.ENGLISH);
        for (String allowed : allowedDomains) {
            if (domain.equalsIgnoreCase(allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text with the wildcards of a SQL Server LIKE pattern (%, _ and [) taken literally.
     */
    public static String escapeSqlLikeQuery(String text) {
        return text == null ? null : text.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
    }

    /**
     * The text with a backslash before each of the characters.
     */
    public static String escapeString(String text, String[] escapeChars) {
        if (text == null || escapeChars == null) {
            return text;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Arrays.asList(escapeChars).contains(String.valueOf(c))) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * The text with the reserved characters of an Elasticsearch query string escaped.
     */
    public static String escapeESCriteria(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (ES_SPECIAL_CHARACTERS.indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    public static String htmlEscape(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static boolean hasHTMLTags(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /**
     * The first length characters of the text.
     */
    public static String truncate(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }
}

package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.util.StringUtil.SecureRandomDRBGType;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Text checks, escaping and random codes.
 */
public class StrUtil {

    private static final Pattern EMAIL = Pattern.compile(".+@.+\\.[a-zA-Z]+");

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isValidEmailID(String mailId) {
        return mailId != null && mailId.indexOf(' ') == -1 && EMAIL.matcher(mailId.toLowerCase()).matches();
    }

    /**
     * The text with the characters special in an LDAP search filter escaped.
     */
    public static String ldapEscape(String text) {
        if (isEmpty(text)) {
            return text;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * The text with its single quotes doubled, for a quoted SQL value.
     */
    public static String queryEscape(String text) {
        return isEmpty(text) ? text : text.replace("'", "''");
    }

    /**
     * The text with the HTML characters &amp; &lt; &gt; " ' as entities.
     */
    public static String encodeURIComponent(String text) {
        if (isEmpty(text)) {
            return text;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The text with entities and percent-escapes turned back into their characters.
     */
    public static String decodeURIComponent(String text) {
        if (isEmpty(text)) {
            return text;
        }
        String decoded = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < decoded.length(); i++) {
            char c = decoded.charAt(i);
            if (c == '%' && i + 2 < decoded.length() && isHex(decoded.charAt(i + 1)) && isHex(decoded.charAt(i + 2))) {
                result.append((char) Integer.parseInt(decoded.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                result.append(c);
            }
        }
        return result.toString().replace("&amp;", "&");
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    public static String generateUniqueCode(int length, String chars) {
        return generateUniqueCode(length, chars, SecureRandomDRBGType.CTR_DRBG);
    }

    /**
     * A random code of the length, of the given characters, from a DRBG random source.
     */
    public static String generateUniqueCode(int length, String chars, SecureRandomDRBGType type) {
        SecureRandom random;
        try {
            random = SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        return code.toString();
    }

    /**
     * Splits a login name given as DOMAIN\name or name@domain into loginName and domainName;
     * otherwise the given domain (if any) is the domain.
     */
    public static JSONObject parseUserCredential(String domainName, String loginName) {
        JSONObject credential = new JSONObject();
        String name = loginName == null ? "" : loginName.trim();
        String domain = domainName;
        if (name.contains("\\")) {
            domain = name.substring(0, name.indexOf('\\'));
            name = name.substring(name.indexOf('\\') + 1);
        } else if (name.contains("@") && isEmpty(domain)) {
            domain = name.substring(name.lastIndexOf('@') + 1);
            name = name.substring(0, name.lastIndexOf('@'));
        }
        credential.put("loginName", name);
        if (!isEmpty(domain)) {
            credential.put("domainName", domain);
        }
        return credential;
    }
}

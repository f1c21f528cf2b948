package com.calvodex.dsp.framework.utils;

/**
 * Escapes text for the places it is written into: SQL string literals, LIKE patterns, the
 * persistence layer's '*' patterns and command-line arguments.
 */
public final class EscapeUtil {

    private static final String CMD_SPECIAL_CHARS = "&|<>^()%!\"";

    private EscapeUtil() {
    }

    /** The text for a SQL string literal: each quote doubled. */
    public static String escSplCharsAsSQL(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /** The text for a SQL string literal compared with '='. */
    public static String escSplCharsAsSQLForEqual(String text) {
        return escSplCharsAsSQL(text);
    }

    /** The text for an SQL Server string literal: each quote doubled. */
    public static String escSplCharsAsMSSQL(String text) {
        return escSplCharsAsSQL(text);
    }

    /**
     * The text for a LIKE pattern inside a SQL string literal: the backslash, '%' and '_' made
     * literal with a backslash, and each quote doubled.
     */
    public static String escSplCharsAsSQLForLike(String text) {
        if (text == null) {
            return null;
        }
        return escSplCharsAsSQL(text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
    }

    /**
     * The value for a persistence criteria pattern, where '*' matches any characters: the
     * backslash and '*' made literal with a backslash. Values are bound as parameters, so quotes
     * stay.
     */
    public static String escSplCharsAsSQLForLikeMickey(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString().replace("\\", "\\\\").replace("*", "\\*");
    }

    /** The text for one argument of a command line: each character special to the shell prefixed with '^'. */
    public static String escSplCharsForCmdArg(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (CMD_SPECIAL_CHARS.indexOf(c) >= 0) {
                escaped.append('^');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}

/*
 * Rewrites each comparison found in a criteria string into a Lucene clause and copies every other
 * character of the string unchanged. convert walks the regular-expression matches and normalizes
 * each operator to lower case with single spaces. It then hands the field, operator and raw value
 * to toLucene, which chooses the clause form. wildcard changes only quoted values of the starts
 * with, ends with and contains forms. The class keeps no state beyond its one shared instance.
 */
package com.zoho.za.ela.logsearch.criteria;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryparser.classic.QueryParser;

/**
 * Turns the comparisons of the search syntax (FIELD = value, !=, &gt;, &gt;=, &lt;, &lt;=,
 * starts with, ends with, contains) into Lucene query syntax, leaving AND, OR, NOT, parentheses
 * and terms already in Lucene syntax as they are. Values may be quoted.
 */
public class ConvertToLuceneSyntax {

    private static final ConvertToLuceneSyntax INSTANCE = new ConvertToLuceneSyntax();

    /**
     * Two-character operators come before =, > and < in the alternation so that ">=" is not
     * matched as ">" followed by a value "=...". A value is either a double-quoted string with
     * backslash escapes or a run of characters that are not whitespace or parentheses, so a
     * closing parenthesis after a value stays in the output.
     */
    private static final Pattern COMPARISON = Pattern.compile(
            "([A-Za-z_][\\w.$]*)\\s*(!=|>=|<=|=|>|<|(?:not\\s+)?starts\\s+with|(?:not\\s+)?ends\\s+with|(?:not\\s+)?contains)\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s()]+)",
            Pattern.CASE_INSENSITIVE);

    private ConvertToLuceneSyntax() {
    }

    public static ConvertToLuceneSyntax getInstance() {
        return INSTANCE;
    }

    public String convert(String criteria) {
        Matcher matcher = COMPARISON.matcher(criteria);
        StringBuffer lucene = new StringBuffer();
        while (matcher.find()) {
            String field = matcher.group(1);
            // For example "Not  Starts   With" becomes "not starts with", which is the exact
            // spelling the switch in toLucene expects.
            String operator = matcher.group(2).toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
            String value = matcher.group(3);
            // quoteReplacement stops any $ or \ in the generated clause from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(lucene, Matcher.quoteReplacement(toLucene(field, operator, value)));
        }
        matcher.appendTail(lucene);
        return lucene.toString();
    }

    private static String toLucene(String field, String operator, String value) {
        // The length check keeps a value that is a single quote character from counting as quoted.
        boolean quoted = value.length() > 1 && value.startsWith("\"") && value.endsWith("\"");
        String not = operator.startsWith("not ") ? "NOT " : "";
        // Dropping the "not " prefix lets the negated and plain forms share one case, and default
        // covers "contains". Example: status > 400 becomes status:{400 TO *], and "!=" is
        // unaffected because it does not begin with "not ".
        switch (operator.replace("not ", "")) {
            case "=":
                return field + ":" + value;
            case "!=":
                return "NOT " + field + ":" + value;
            case ">":
                return field + ":{" + value + " TO *]";
            case ">=":
                return field + ":[" + value + " TO *]";
            case "<":
                return field + ":[* TO " + value + "}";
            case "<=":
                return field + ":[* TO " + value + "]";
            case "starts with":
                return not + field + ":" + wildcard(value, quoted) + "*";
            case "ends with":
                return not + field + ":*" + wildcard(value, quoted);
            default:
                return not + field + ":*" + wildcard(value, quoted) + "*";
        }
    }

    /**
     * The value as one wildcard term: quotes dropped and special characters escaped.
     */
    private static String wildcard(String value, boolean quoted) {
        // Unquoted values pass through as written, so any * or ? the user typed keeps working as a
        // wildcard.
        if (!quoted) {
            return value;
        }
        // The outer quotes are cut off, each \" becomes a plain quote, Lucene's special characters
        // are escaped, and spaces are escaped last so the result stays one term. Example: "web 01"
        // becomes web\ 01.
        return QueryParser.escape(value.substring(1, value.length() - 1).replace("\\\"", "\"")).replace(" ", "\\ ");
    }
}

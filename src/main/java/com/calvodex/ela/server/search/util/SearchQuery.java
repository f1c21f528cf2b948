/*
 * Converts search-box text in two stages. tokenize splits the text into words, quoted strings,
 * parentheses and comparison operators. toLuceneSyntax then walks those tokens, rewrites each
 * field-operator-value triple (or field = (list)) through clause and listClause, and copies
 * everything else with AND, OR and NOT upper-cased. The Windows/other flags from windowsAndOthers
 * are computed once per call and shared by every severity clause. The resulting string is parsed
 * by PhraseKeepingQueryParser with a whitespace analyzer and leading wildcards allowed.
 */
package com.calvodex.ela.server.search.util;

import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;

/**
 * Turns the text of the search box into a Lucene query.
 * <p>
 * Besides Lucene syntax ({@code FIELD:value}, {@code -FIELD:"a b"}, ranges, AND / OR / NOT,
 * parentheses) the text may use comparisons: {@code FIELD = value}, {@code FIELD != value},
 * {@code FIELD > value}, {@code >=}, {@code <}, {@code <=}, and {@code FIELD = (a, b)} for a list.
 * ("contains" comparisons are rewritten beforehand by {@link
 * com.calvodex.ela.server.search.listener.ELAQueryListener}.) A severity given by name is turned
 * into its code: Windows and syslog number their severities differently, so the name is matched
 * per host type, using the selected log types and the host types of the selected devices.
 * Text without a field searches MESSAGE. Values are matched as given (no lower-casing); a quoted
 * value is a phrase.
 */
public class SearchQuery {

    public static final String DEFAULT_FIELD = "MESSAGE";
    private static final String WINDOWS = "Windows";

    /**
     * Characters that make luceneValue quote an unquoted value. For example, C:\temp becomes
     * "C:\\temp", so the colon and backslash are not read as syntax.
     */
    private static final String LUCENE_SPECIAL = "+-&|!(){}[]^\"~:\\/";

    /**
     * @param criteria the search text; blank matches every record
     * @param logTypes the selected log types, comma separated (may be null)
     * @param hostTypes the host types of the selected devices (may be null or empty)
     */
    public static Query getLuceneQuery(String criteria, String logTypes, TreeSet hostTypes) throws ParseException {
        if (criteria == null || criteria.trim().isEmpty()) {
            return new MatchAllDocsQuery();
        }
        String lucene = toLuceneSyntax(criteria, logTypes, hostTypes);
        // The whitespace analyzer splits only on whitespace and keeps case, which is why values
        // match exactly as typed. Leading wildcards are needed for the *value* patterns produced
        // by the contains rewrite.
        QueryParser parser = new PhraseKeepingQueryParser(DEFAULT_FIELD, new WhitespaceAnalyzer());
        parser.setAllowLeadingWildcard(true);
        return parser.parse(lucene);
    }

    /**
     * The Lucene syntax of the search text (comparisons rewritten, everything else unchanged).
     */
    static String toLuceneSyntax(String criteria, String logTypes, Collection<?> hostTypes) {
        List<String> tokens = tokenize(criteria);
        // Computed once here and passed to every clause, so all severity names in one query use
        // the same selection.
        boolean[] windowsAndOthers = windowsAndOthers(logTypes, hostTypes);
        StringBuilder out = new StringBuilder();
        String last = null;
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            String text = null;
            // A field must be an unquoted word followed by an operator. If no usable value
            // follows, as in a trailing "HOST =", text stays null and the tokens are copied one by
            // one below.
            if (isWord(token) && i + 1 < tokens.size() && isOperator(tokens.get(i + 1))) {
                String op = tokens.get(i + 1);
                // The list form is accepted only for = and !=. For "HOST > (a)" neither branch
                // applies, because "(" is not a value, so the tokens are copied as they are.
                if (i + 2 < tokens.size() && "(".equals(tokens.get(i + 2)) && ("=".equals(op) || "!=".equals(op))) {
                    int close = findClose(tokens, i + 2);
                    // With no closing parenthesis, findClose returns tokens.size(). Math.min then
                    // keeps the sublist in range, and i = size + 1 ends the loop.
                    text = listClause(token, op, splitList(tokens.subList(i + 3, Math.min(close, tokens.size()))), windowsAndOthers);
                    i = close + 1;
                } else if (i + 2 < tokens.size() && isValue(tokens.get(i + 2))) {
                    text = clause(token, op, tokens.get(i + 2), windowsAndOthers);
                    i += 3;
                }
            }
            if (text == null) {
                text = normalizeKeyword(token);
                i++;
            }
            // An empty list such as "HOST = ()" yields an empty text, which is skipped without
            // adding a space.
            if (text.isEmpty()) {
                continue;
            }
            // No space goes after ":", "(" or a standalone prefix operator, or before ")". For
            // example, the tokens "(", "a", ")" come out as "(a)".
            boolean glue = last == null || last.endsWith(":") || "(".equals(last) || "-".equals(last) || "+".equals(last) || "!".equals(last) || ")".equals(text);
            if (!glue) {
                out.append(' ');
            }
            out.append(text);
            last = text;
        }
        return out.toString().trim();
    }

    private static String normalizeKeyword(String token) {
        String upper = token.toUpperCase(Locale.ENGLISH);
        // The classic QueryParser recognises only upper-case operators, so "and" would otherwise
        // be searched as a word in MESSAGE.
        if ("AND".equals(upper) || "OR".equals(upper) || "NOT".equals(upper)) {
            return upper;
        }
        return token;
    }

    /**
     * Each value becomes its own = clause, and the clauses are joined with OR. For example, "HOST
     * != (a, b)" gives "(*:* -(HOST:a OR HOST:b))".
     */
    private static String listClause(String field, String op, List<String> values, boolean[] windowsAndOthers) {
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            parts.add(clause(field, "=", value, windowsAndOthers));
        }
        if (parts.isEmpty()) {
            return "";
        }
        String any = parts.size() == 1 ? parts.get(0) : "(" + String.join(" OR ", parts) + ")";
        // The *:* is needed because a clause inside parentheses that holds only a negation would
        // match nothing on its own.
        return "!=".equals(op) ? "(*:* -" + any + ")" : any;
    }

    static String clause(String field, String op, String rawValue, boolean[] windowsAndOthers) {
        // Severity names are translated only for = and !=. Range comparisons use the raw value.
        if ("SEVERITY".equalsIgnoreCase(field) && ("=".equals(op) || "!=".equals(op))) {
            String severity = severityClause(field, unquote(rawValue), windowsAndOthers);
            if (severity != null) {
                // A severity name matches only records with the translated code. The generic path
                // below would instead compare the name text against the stored codes.
                return "!=".equals(op) ? "(*:* -" + severity + ")" : severity;
            }
        }
        String value = luceneValue(rawValue);
        switch (op) {
            case "=":
                return field + ":" + value;
            case "!=":
                return "(*:* -" + field + ":" + value + ")";
            case ">":
                // The brackets follow the operators: { and } exclude the bound, [ and ] include
                // it, and * leaves that side open.
                return field + ":{" + value + " TO *]";
            case ">=":
                return field + ":[" + value + " TO *]";
            case "<":
                return field + ":[* TO " + value + "}";
            case "<=":
                return field + ":[* TO " + value + "]";
            default:
                return field + ":" + value;
        }
    }

    /**
     * SEVERITY clause for a severity name, or null when the value is a code or no known name.
     */
    private static String severityClause(String field, String name, boolean[] windowsAndOthers) {
        // A numeric value is already a code, so returning null sends it through the generic
        // field:value path.
        if (name.isEmpty() || name.matches("\\d+")) {
            return null;
        }
        // A negative result, the -1 default, is treated as a name unknown to that scheme.
        int windowsCode = WindowsSeverityConverter.convertString(name, -1);
        int syslogCode = SyslogSeverityConverter.convertString(name, -1);
        boolean windows = windowsAndOthers[0] && windowsCode >= 0;
        boolean others = windowsAndOthers[1] && syslogCode >= 0;
        // When both schemes apply, the query splits on HOSTTYPE. Windows records are matched with
        // the Windows code w, and all other records with the syslog code s.
        if (windows && others) {
            return "((+HOSTTYPE:" + WINDOWS + " +" + field + ":" + windowsCode + ") OR (-HOSTTYPE:" + WINDOWS + " +" + field + ":" + syslogCode + "))";
        } else if (windows) {
            return field + ":" + windowsCode;
        } else if (others) {
            return field + ":" + syslogCode;
        }
        // When the name is unknown to every selected scheme, the caller falls back to matching the
        // name itself as the value.
        return null;
    }

    /**
     * {windows selected, other types selected}; both when nothing is selected.
     */
    static boolean[] windowsAndOthers(String logTypes, Collection<?> hostTypes) {
        // The selected log types and the device host types are pooled, and any one of them can
        // switch a flag on.
        List<String> types = new ArrayList<>();
        if (logTypes != null) {
            for (String type : logTypes.split(",")) {
                if (!type.trim().isEmpty()) {
                    types.add(type.trim());
                }
            }
        }
        if (hostTypes != null) {
            for (Object type : hostTypes) {
                if (type != null && !type.toString().trim().isEmpty()) {
                    types.add(type.toString().trim());
                }
            }
        }
        if (types.isEmpty()) {
            return new boolean[]{true, true};
        }
        boolean windows = false;
        boolean others = false;
        for (String type : types) {
            // Any type other than Windows counts as other. For example, "Windows,Linux" gives
            // {true, true} and "Windows" alone gives {true, false}.
            if (WINDOWS.equalsIgnoreCase(type)) {
                windows = true;
            } else {
                others = true;
            }
        }
        return new boolean[]{windows, others};
    }

    private static String luceneValue(String raw) {
        // A value the user quoted is passed through unchanged, even if it contains special
        // characters.
        if (raw.startsWith("\"")) {
            return raw;
        }
        boolean special = false;
        for (char c : raw.toCharArray()) {
            if (LUCENE_SPECIAL.indexOf(c) >= 0) {
                special = true;
                break;
            }
        }
        if (!special) {
            return raw;
        }
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added before each quote would be doubled as well.
        return "\"" + raw.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Used only to match severity names, so a quoted name like "Error" is recognised too.
     */
    private static String unquote(String raw) {
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1).replace("\\\"", "\"").trim();
        }
        return raw.trim();
    }

    /**
     * Counts depth from the opening parenthesis, so nested parentheses inside the list do not end
     * it early.
     */
    private static int findClose(List<String> tokens, int open) {
        int depth = 0;
        for (int j = open; j < tokens.size(); j++) {
            if ("(".equals(tokens.get(j))) {
                depth++;
            } else if (")".equals(tokens.get(j))) {
                depth--;
                if (depth == 0) {
                    return j;
                }
            }
        }
        return tokens.size();
    }

    /**
     * Commas split unquoted words, and OR words are dropped. So "(a, b)", "(a,b)" and "(a OR b)"
     * all give [a, b], while a quoted token stays whole.
     */
    private static List<String> splitList(List<String> tokens) {
        List<String> values = new ArrayList<>();
        for (String token : tokens) {
            if (token.startsWith("\"")) {
                values.add(token);
                continue;
            }
            for (String part : token.split(",")) {
                if (!part.trim().isEmpty() && !"OR".equalsIgnoreCase(part.trim())) {
                    values.add(part.trim());
                }
            }
        }
        return values;
    }

    private static boolean isOperator(String token) {
        return "=".equals(token) || "!=".equals(token) || "<".equals(token) || ">".equals(token) || "<=".equals(token) || ">=".equals(token);
    }

    /**
     * A quoted token may be a value (see isValue) but never a field.
     */
    private static boolean isWord(String token) {
        return !token.isEmpty() && !isOperator(token) && !"(".equals(token) && !")".equals(token) && !token.startsWith("\"");
    }

    private static boolean isValue(String token) {
        return !token.isEmpty() && !isOperator(token) && !"(".equals(token) && !")".equals(token);
    }

    /**
     * Words, quoted strings (with their quotes), parentheses and comparison operators.
     */
    static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                // A backslash skips the next character, so \" does not end the string. An
                // unterminated quote takes the rest of the text, which the Math.min below keeps in
                // range.
                int j = i + 1;
                while (j < n && text.charAt(j) != '"') {
                    if (text.charAt(j) == '\\' && j + 1 < n) {
                        j++;
                    }
                    j++;
                }
                tokens.add(text.substring(i, Math.min(j + 1, n)));
                i = j + 1;
            } else if (c == '!' && i + 1 < n && text.charAt(i + 1) == '=') {
                tokens.add("!=");
                i += 2;
            } else if (c == '<' || c == '>') {
                if (i + 1 < n && text.charAt(i + 1) == '=') {
                    tokens.add(c + "=");
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            } else if (c == '=') {
                tokens.add("=");
                i++;
            } else {
                // An operator ends a word only while the word has no colon yet. So "LEVEL>=5"
                // becomes LEVEL, >=, 5, but "FIELD:a=b" stays one word.
                int j = i;
                while (j < n) {
                    char d = text.charAt(j);
                    boolean operator = d == '=' || d == '<' || d == '>' || (d == '!' && j + 1 < n && text.charAt(j + 1) == '=');
                    // in a Lucene "FIELD:value" word the comparison characters belong to the value
                    if (Character.isWhitespace(d) || d == '(' || d == ')' || d == '"' || (operator && text.substring(i, j).indexOf(':') < 0)) {
                        break;
                    }
                    if (d == '\\' && j + 1 < n) {
                        j++;
                    }
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }

    /**
     * A quoted value always becomes a phrase query, so that the query's text form keeps the
     * quotes even for a single word.
     */
    private static class PhraseKeepingQueryParser extends QueryParser {

        PhraseKeepingQueryParser(String field, Analyzer analyzer) {
            super(field, analyzer);
        }

        @Override
        protected Query newFieldQuery(Analyzer analyzer, String field, String queryText, boolean quoted) throws ParseException {
            // Each whitespace-separated term goes into the phrase in order, so "error" in quotes
            // becomes a one-term phrase. Quoted text with no terms falls back to the default
            // handling.
            if (quoted) {
                PhraseQuery.Builder builder = new PhraseQuery.Builder();
                int count = 0;
                for (String term : queryText.trim().split("\\s+")) {
                    if (!term.isEmpty()) {
                        builder.add(new Term(field, term));
                        count++;
                    }
                }
                if (count > 0) {
                    return builder.build();
                }
            }
            return super.newFieldQuery(analyzer, field, queryText, quoted);
        }
    }
}

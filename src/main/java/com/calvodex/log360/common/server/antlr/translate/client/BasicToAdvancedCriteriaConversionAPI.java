/*
 * Turns a basic search query into the advanced form by tokenizing it and then parsing the tokens
 * by recursive descent. Parsing goes parseOr, then parseAnd, then parsePrimary, so AND binds
 * tighter than OR and parentheses recurse back into parseOr. Each parser object holds one query:
 * position is the shared cursor into tokens, and criteria collects each condition in the order it
 * is read. Only convert builds a parser and checks that every token was used; A101 marks malformed
 * input and A102 marks constructs that have no advanced equivalent.
 */
package com.calvodex.log360.common.server.antlr.translate.client;

import com.calvodex.log360.common.server.exception.CustomAntlrException;
import com.calvodex.log360.common.server.exception.ErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translates a basic search query, conditions "FIELD operator value" joined by AND, OR and
 * parentheses (e.g. HOSTNAME = "web01" AND (SEVERITY = error OR SEVERITY = critical)), into the
 * advanced form: the numbered conditions and the pattern that joins them,
 * {"CRITERIA": [{FIELD, OPERATOR, VALUE}], "PATTERN": "1 AND (2 OR 3)"}.
 */
public class BasicToAdvancedCriteriaConversionAPI {

    /**
     * The only tokens that count as operators: a lone "!" is rejected by the tokenizer, and "=="
     * is never matched.
     */
    private static final String[] OPERATORS = {">=", "<=", "!=", "=", ">", "<"};

    private final List<String> tokens;
    private int position = 0;
    private final JSONArray criteria = new JSONArray();

    private BasicToAdvancedCriteriaConversionAPI(List<String> tokens) {
        this.tokens = tokens;
    }

    public static JSONObject convert(String query) throws CustomAntlrException {
        BasicToAdvancedCriteriaConversionAPI parser = new BasicToAdvancedCriteriaConversionAPI(tokenize(query));
        // A blank or whitespace-only query yields no tokens, so it is rejected here before parsing
        // starts.
        if (parser.tokens.isEmpty()) {
            throw new CustomAntlrException(ErrorCode.A101, "Empty query");
        }
        String pattern = parser.parseOr();
        // Leftover tokens mean a condition was followed by something other than AND or OR; for
        // example, A = 1 B stops at B.
        if (parser.position < parser.tokens.size()) {
            throw new CustomAntlrException(ErrorCode.A101, "Unexpected '" + parser.tokens.get(parser.position) + "'");
        }
        return new JSONObject().put("CRITERIA", parser.criteria).put("PATTERN", pattern);
    }

    private static List<String> tokenize(String query) throws CustomAntlrException {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                int end = query.indexOf('"', i + 1);
                // Skips quotes escaped by a backslash, so "a\"b" ends at its last quote; end > 0
                // stops the loop once indexOf returns -1.
                while (end > 0 && query.charAt(end - 1) == '\\') {
                    end = query.indexOf('"', end + 1);
                }
                if (end < 0) {
                    throw new CustomAntlrException(ErrorCode.A101, "Unclosed quote");
                }
                tokens.add(query.substring(i, end + 1));
                i = end + 1;
            } else if ("=!<>".indexOf(c) >= 0) {
                // Takes two characters when an "=" follows, giving <=, >=, != or ==; otherwise it
                // takes one, so =< becomes "=" and then "<".
                String operator = i + 1 < query.length() && query.charAt(i + 1) == '=' ? query.substring(i, i + 2) : String.valueOf(c);
                if (operator.equals("!")) {
                    throw new CustomAntlrException(ErrorCode.A101, "Incomplete operator at " + i);
                }
                tokens.add(operator);
                i += operator.length();
            } else {
                int start = i;
                // A word runs until whitespace, a parenthesis, an operator character or a quote,
                // so HOSTNAME="x" splits into three tokens.
                while (i < query.length() && !Character.isWhitespace(query.charAt(i)) && "()=!<>\"".indexOf(query.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(query.substring(start, i));
            }
        }
        return tokens;
    }

    private String peek() {
        return this.position < this.tokens.size() ? this.tokens.get(this.position) : null;
    }

    private String parseOr() throws CustomAntlrException {
        String pattern = parseAnd();
        while ("OR".equalsIgnoreCase(peek())) {
            this.position++;
            pattern += " OR " + parseAnd();
        }
        return pattern;
    }

    private String parseAnd() throws CustomAntlrException {
        String pattern = parsePrimary();
        while ("AND".equalsIgnoreCase(peek())) {
            this.position++;
            pattern += " AND " + parsePrimary();
        }
        return pattern;
    }

    private String parsePrimary() throws CustomAntlrException {
        String token = peek();
        if (token == null) {
            throw new CustomAntlrException(ErrorCode.A101, "Query ends early");
        }
        if (token.equals("(")) {
            this.position++;
            String inner = parseOr();
            if (!")".equals(peek())) {
                throw new CustomAntlrException(ErrorCode.A101, "Missing ')'");
            }
            this.position++;
            return "(" + inner + ")";
        }
        if ("NOT".equalsIgnoreCase(token)) {
            throw new CustomAntlrException(ErrorCode.A102, "NOT has no advanced equivalent");
        }
        // A quoted string, a closing parenthesis or an operator cannot start a condition; only a
        // bare word can name the field.
        if (token.startsWith("\"") || token.equals(")") || isOperator(token)) {
            throw new CustomAntlrException(ErrorCode.A102, "A condition must name a field: " + token);
        }
        this.position++;
        String operator = peek();
        // A word that is not followed by an operator is treated as free-text search, which the
        // advanced form cannot express.
        if (operator == null || !isOperator(operator)) {
            throw new CustomAntlrException(ErrorCode.A102, "Free text '" + token + "' has no advanced equivalent");
        }
        this.position++;
        String value = peek();
        if (value == null || value.equals("(") || value.equals(")") || isOperator(value)) {
            throw new CustomAntlrException(ErrorCode.A101, "Missing value of " + token);
        }
        this.position++;
        if (value.startsWith("\"")) {
            // Strips the surrounding quotes and unescapes \" to ", so "a\"b" is stored as a"b.
            value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
        }
        this.criteria.put(new JSONObject().put("FIELD", token).put("OPERATOR", operator).put("VALUE", value));
        // The returned number is 1-based and matches this condition's place in criteria. In the
        // example query, HOSTNAME is 1, the first SEVERITY is 2 and the second is 3.
        return String.valueOf(this.criteria.length());
    }

    private static boolean isOperator(String token) {
        for (String operator : OPERATORS) {
            if (operator.equals(token)) {
                return true;
            }
        }
        return false;
    }
}

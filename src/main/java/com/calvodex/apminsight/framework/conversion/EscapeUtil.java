package com.calvodex.apminsight.framework.conversion;

/**
 * Class which contains common methods for all escape conversions
 *
 */
public class EscapeUtil {

    /**
     * Each replacement array must have the same length and order as its character array, since
     * replaceChar pairs them by index.
     */
    public static final char[] SPECIALCHARS_HTML = {'&', '\'', '"', '<', '>'};
    public static final String[] REPL_SPECIALCHARS_HTML = {"&amp;", "&#39;", "&quot;", "&lt;", "&gt;"};

    public static final char[] LIKE_SPECIALCHARS_SQL = {'\'', '%', '_', '\\', '"'};
    /**
     * The fourth literal is four backslashes, so each backslash in a LIKE value becomes four
     * characters.
     */
    public static final String[] LIKE_REPL_SPECIALCHARS_SQL = {"\\'", "\\%", "\\_", "\\\\\\\\", "\\\""};

    public static final char[] IN_SPECIALCHARS_SQL = {'\'', '\\', '"'};
    /**
     * A single quote is doubled and a backslash becomes two backslashes.
     */
    public static final String[] IN_REPL_SPECIALCHARS_SQL = {"''", "\\\\", "\\\""};

    public static final char[] JS_SPECIALCHARS = {'\r', '\n', '"', '\'', '/', '\\'};
    /**
     * CR and LF become the two-character sequences \r and \n.
     */
    public static final String[] JS_REPL_SPECIALCHARS = {"\\r", "\\n", "\\\"", "\\'", "\\/", "\\\\"};

    public static final char[] REGEX_SPECIALCHARS = {'\\', '(', '[', '{', '^', '$', '|', ')', '?', '*', '+', '.'};
    /**
     * The backslash entry produces two backslashes; since output is not rescanned, its position in
     * the list does not matter.
     */
    public static final String[] REGEX_REPL_SPECIALCHARS = {"\\\\", "\\(", "\\[", "\\{", "\\^", "\\$", "\\|", "\\)", "\\?", "\\*", "\\+", "\\."};

    public static final char[] SPECIALCHARS_XML = {'&', '\'', '"', '<', '>'};
    public static final String[] REPL_SPECIALCHARS_XML = {"&amp;", "&apos;", "&quot;", "&lt;", "&gt;"};

    /**
     * The Null, Number, Boolean values does not have special characters to be escaped, so null is returned as null
     * and Number, Boolean values are returned as their string form without escaping. All other inputs are escaped
     * through replaceChar.
     *
     * @param str      -object input
     * @param splChar  -characters to be escaped
     * @param replChar -escaped characters
     * @return equivalent String for the the given input without special characters
     */

    public static String replaceCharExcludeNumbersFromCheck(Object str, char[] splChar, String[] replChar) {
        if (str == null) {
            return null;
        }

        if ((str instanceof Number) || (str instanceof Boolean)) {
            return String.valueOf(str);
        }

        return replaceChar(str, splChar, replChar);
    }

    /**
     * This method escapes the characters specified in the given <code>splChar</code> of the given input str with the characters specified in replChar
     * There is no mapping for the &lt;<i>splChar[i]</i>&gt; with &lt;<i>replChar[j]</i>&gt;. Instead the &lt;<i>splChar[i]</i>&gt; is replaced by &lt;<i>replChar[i]</i>&gt;. The number of elements in both the array should be same, otherwise illegal arguments will be passed to the method.
     * <br><b>This method escapes the given non-null input str irrespective of its datatype.</b> <br>For the Numbers
     * and other simple data type values, the given input is not dealt as a special case to bypass the escaping. If it has to be bypassed then use <code>replaceCharExcludeNumbersFromCheck method</code>
     *
     * @param str      -object input
     * @param splChar  -characters to be escaped
     * @param replChar -escaped characters
     * @return equivalent String for the the given input without special characters, or null if the input is null
     */
    public static String replaceChar(Object str, char[] splChar, String[] replChar) {
        if (str == null) {
            return null;
        }
        String strToEsc = String.valueOf(str);
        StringBuilder sbf = null;
        int length = strToEsc.length();
        int splSize = splChar.length;
        char ch;
        for (int i = 0; i < length; i++) {
            ch = strToEsc.charAt(i);
            for (int j = 0; j < splSize; j++) {
                // The first matching entry of splChar wins, and replChar[j] must exist for every
                // index j of splChar. Replacements are appended and never rescanned, so a
                // backslash added by one replacement is not escaped again.
                if (splChar[j] == ch) {
                    // the builder is only created once the first special character is found
                    if (sbf == null) {
                        sbf = new StringBuilder((strToEsc.length() + 10));
                        sbf.append(strToEsc.substring(0, i));
                    }
                    sbf.append(replChar[j]);
                    break;
                } else if (j == splSize - 1 && sbf != null) {
                    sbf.append(ch);
                }
            }
        }
        // Input without any special character, including empty input or an empty splChar, returns
        // its string form unchanged without allocating a builder. For example "a<b" with the HTML
        // tables gives "a&lt;b".
        return ((sbf != null) ? sbf.toString() : strToEsc);
    }

    /**
     * This method escapes the given input str to be used in HTML context. Any object other than a Number or Boolean is escaped through its string form.
     * <br>For the Numbers and Booleans the string form is returned without escaping, and null is returned as null.
     *
     * @param str - Which needs to be escaped
     * @return escaped String
     */
    public static String escSplCharsAsHTML(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, SPECIALCHARS_HTML, REPL_SPECIALCHARS_HTML);
    }

    /**
     * The given input is escaped to be used in a Like Sql Syntax.
     * <b>Numbers and Booleans are not considered for escaping.</b>
     *
     * @param str - input to be escaped
     * @return Escaped sql String, or null if the input is null
     * @see <table border="1">
     * <caption>IllegalArgumentTable</caption>
     * <tr><th>Given Input (str)</th><th>Resultant Escaped String</th></tr>
     * <tr><td>' % _ \ "</td><td>\' \% \_ \\\\ \"</td></tr>
     * </table>
     */
    public static String escSplCharsAsSQLForLike(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, LIKE_SPECIALCHARS_SQL, LIKE_REPL_SPECIALCHARS_SQL);
    }

    /**
     * This method escapes ''', '\' and '"' of the given input to be used in SQL.
     * Numbers and Booleans are returned as their string form without escaping.
     *
     * @param str - object input
     * @return Escaped SQL string
     * or simply returns the input if it is null
     * @see <table border="1">
     * <caption>IllegalArgumentTable</caption>
     * <tr><th>Given Input (str)</th><th>Resultant Escaped String</th></tr>
     * <tr><td>' \ "</td><td>'' \\ \"</td></tr>
     * </table>
     */
    public static String escSplCharsAsSQL(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, IN_SPECIALCHARS_SQL, IN_REPL_SPECIALCHARS_SQL);
    }

    /**
     * This method escapes carriage return, new line, '"', ''', '/' and '\' characters of the given input to be used in JavScript context.
     * Numbers and Booleans are returned as their string form without escaping, and null is returned as null.
     *
     * @param str -object that needs to be escaped
     * @return escaped String equivalent of the input value
     */

    public static String escSplCharsAsJS(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, JS_SPECIALCHARS, JS_REPL_SPECIALCHARS);
    }

    /**
     * This method escapes <code>&amp;, ', ", &lt;, &gt;</code> in the given input to be used in XML context. It wont escape the given Numbers and Booleans
     *
     * @param str - object that needs to be escaped
     * @return escaped String equivalent of the input value
     */
    public static String escSplCharsAsXML(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, SPECIALCHARS_XML, REPL_SPECIALCHARS_XML);
    }

    /**
     * This method escapes the following characters of the given string, to be used in Regular Expressions
     * and Java strings.
     * </br><table border="1" style="border-collapse: collapse;"><caption>Table shows the special characters which are escaped</caption>
     * <tr><td>(</td><td>[</td><td>{</td><td>\</td><td>^</td></tr>
     * <tr><td>$</td><td>|</td><td>)</td><td>?</td><td>*</td></tr>
     * <tr><td>+</td><td>.</td><td colspan="3"></td></tr>
     * </table>
     *
     * @param str - object that needs to be escaped (Numbers and Booleans are returned without escaping)
     * @return escaped String equivalent of the input value
     * @see <table border="1">
     * <caption>Method Illustrations</caption>
     * <tr><th>Given Input (str)</th><th>Resultant Escaped String</th></tr>
     * <tr><td>a-zA-Z0-9_(?:[,:.]))</td><td>a-zA-Z0-9_\(\?:\[,:\.]\)\)</td></tr>
     * </table>
     */
    public static String escRegExCharAsJavaString(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, REGEX_SPECIALCHARS, REGEX_REPL_SPECIALCHARS);
    }


    /**
     * This method is used to escape <quote>"</quote>,<CR>,<NL>,<quote>'</quote>,/,\ and HTML Characters (&,',",<,>)
     *
     * @param str -input object for escaping ( Numbers are excluded from ESCAPING)
     * @return escaped String equivalent of the input value
     * @see EscapeUtil#escSplCharsAsJS(Object)
     * @see EscapeUtil#escSplCharsAsHTML(Object)
     */
    public static String escSplCharsAsJSThenHtml(Object str) {
        String val;
        if (str == null) {
            return null;
        }

        // Only Number skips escaping here; a Boolean reaches escSplCharsAsJS, which returns its
        // string form unchanged anyway.
        if (str instanceof Number) { // No I18N
            return String.valueOf(str);
        }

        val = escSplCharsAsJS(str);
        // The JS output is then HTML-escaped, so a quote becomes a backslash plus an entity: a"b
        // gives a\"b, then a\&quot;b. Swapping the two steps changes the output, e.g. ' would stay
        // &#39;.
        return escSplCharsAsHTML(val);
    }



    /**
     * function to determine if the given string is a list of long numbers or not
     *
     * @param value -string to be checked
     * @param sep   -input character separator
     * @return true if the given String contains only digits, '-', the separator and spaces
     */
    public static boolean isListOfLongNumbers(String value, char sep) { // To classify that the String is a List of Long Numbers.
        char c;
        int j = value.length();
        for (int i = 0; i < j; i++) {
            c = value.charAt(i);
            // Only the character set is checked, not placement or count: "--", "1--2" and an empty
            // string all return true, and a null value throws NullPointerException.
            if (c < '0' || c > '9') {
                if (!((c == '-') || (c == sep) || (c == ' '))) { // besides digits only minus signs, separators and spaces are allowed
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Constructor which disables the class from initialisation
     */
    private EscapeUtil() {
    }
}

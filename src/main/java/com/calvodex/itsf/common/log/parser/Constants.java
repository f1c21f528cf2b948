/*
 * Gathers the keys, date and time group names, patterns and time spans the log parser shares, all
 * as static finals that need no instance. The nested ColumnConstants class holds column-name keys,
 * and ParserRuleCategory maps each rule category to a fixed integer code.
 */
package com.calvodex.itsf.common.log.parser;

import com.google.code.regexp.NamedPattern;

import java.util.regex.Pattern;

public class Constants {
    public static final String NULL_VAL = "-";
    /**
     * The nine date and time group names, the same strings as the single constants from DAY
     * through MILLISECONDS below; TIMEZONE and AM are not in this array.
     */
    public static final String[] DATE_TIME_KEYS = {"day", "month", "year", "am_pm", "hour", "minute", "minute_with_space", "seconds", "milliseconds"};
    /**
     * Has one named group, RAWLOG, that takes the whole input; .* without DOTALL stops at a line
     * break, and an empty line still matches with an empty RAWLOG.
     */
    public static final NamedPattern PATTERN_IF_NO_DATE_OR_TIME_EXISTS = NamedPattern.compile("(?<RAWLOG>.*)");

    /**
     * Anchored at both ends, it needs at least one field followed by a comma, where a field is
     * either a run free of braces, brackets, commas and quotes (it may be empty) or one or more
     * double-quoted pieces; a last field without a comma may follow. For example a, "b,c", d
     * matches as a, then "b,c", then d, while abc alone fails because it has no comma.
     */
    public static final Pattern NEW_CSV_PATTERN = Pattern.compile("^(([^{}\\[\\],\"]*)\\s*,\\s*|(\"[^\"]*\")+\\s*,\\s*)+(([^{}\\[\\],\"]+)|(\"[^\"]*\")+)?\\s*$");

    /**
     * 24 * 60 * 60 is computed as the int 86400, then widened by 1000L to 86,400,000; the constant
     * is a boxed Long.
     */
    public static final Long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Equals 3,652.425 days of 86,400,000 ms, which is ten years of 365.2425 days each; unlike
     * ONE_DAY_IN_MILLIS it is a primitive long.
     */
    public static final long TEN_YEARS_IN_MILLIS = 315569520000L;

    public static final String LOG_HEADER_CHARACTER = "#";

    public static final String PARSER_ADAPTER_IMPL = "PARSER_ADAPTER_IMPL";
    public static final String IIS_FORMAT_IDENTIFIER = "IIS_FormatIdentifier";

    /* to identify what is used for identification*/
    public static final String FORMAT_IDENTIFIER = "ImportFormatIdentifier";

    public static final String PID = "PID";
    public static final String PROCESSID = "PROCESSID";


    public static final String FACILITY="FACILITY";
    public static final String COMMON_SEVERITY="COMMON_SEVERITY";
    public static final String SEVERITY="SEVERITY";
    public static final String HEADER="HEADER";

    public static final String PARSER_KEY = "PARSER_KEY";
    public static final String FORMAT = "FORMAT";

    public static final String OPEN = "OPEN";
    public static final String DERIVED = "DERIVED";
    /**
     * Written with a hyphen, unlike the underscore keys around it.
     */
    public static final String DERIVED_APPEND = "DERIVED-APPEND";
    public static final String MONTH = "month";
    public static final String DAY = "day";
    public static final String YEAR = "year";
    public static final String AM_PM = "am_pm";
    public static final String AM = "am";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String MINUTE_WITH_SPACE = "minute_with_space";
    public static final String SECONDS = "seconds";
    public static final String MILLISECONDS = "milliseconds";
    public static final String TIMEZONE = "timezone";

    public static final String NO_YEAR = "NO_YEAR";

    public static final String DATE_STRING = "DATE_STRING";
    public static final String TIME_STRING = "TIME_STRING";
    public static final String TIME = "TIME";
    public static final String HOUR_OF_DAY = "HOUROFDAY";

    /**
     * Each constant's value is the same text as its name.
     */
    public static class ColumnConstants {

        public static final String LOCALE_ID = "LOCALE_ID";
        public static final String LOCALEMAP_ID = "LOCALEMAP_ID";
        public static final String FORMAT_NAME = "FORMAT_NAME";
        public static final String USER_DEFINED = "USER_DEFINED";
        public static final String PRIORITY = "PRIORITY";
        public static final String APPLY_ON = "APPLY_ON";
        public static final String TYPE_ID = "TYPE_ID";
        public static final String RULE_ID = "RULE_ID";
        public static final String ATTR_ID = "ATTR_ID";
        public static final String GROUP_NUMBER = "GROUP_NUMBER";
        public static final String VALUE_GROUPING_CHAR = "VALUE_GROUPING_CHAR";
        public static final String LOGFORMAT = "LOGFORMAT";
        public static final String KEY_SEPARATOR = "KEY_SEPARATOR";
        public static final String VALUE_SEPARATOR = "VALUE_SEPARATOR";
        public static final String RAW_PATTERN = "RAW_PATTERN";

        public static final String FIELD = "FIELD";
        public static final String CONDITION = "CONDITION";
        public static final String VALUE = "VALUE";
        public static final String KEY = "KEY";
        public static final String TYPE = "TYPE";
        public static final String TRANS_ID = "TRANS_ID";
        public static final String LOCALE = "LOCALE";
        public static final String LOOKUP_GROUP_ID = "LOOKUP_GROUP_ID";
        public static final String RULE_NAME = "RULE_NAME";
        public static final String RULE_CATEGORY = "RULE_CATEGORY";
        public static final String APPLY_ID = "APPLY_ID";
        public static final String INPUT_KEY = "INPUT_KEY";
        public static final String REGEX = "REGEX";
        public static final String RULE_TYPE_HANDLER_KEY = "RULE_TYPE_HANDLER_KEY";

    }

    /**
     * Each category carries a fixed code, KEY_RULE 1, SKIP_RULE 2, NONSKIP_RULE 3, which
     * getRuleCategory returns; the code is one more than ordinal(), and reordering the constants
     * would change ordinal() but not the codes.
     */
    public enum ParserRuleCategory {
        KEY_RULE(1),
        SKIP_RULE(2),
        NONSKIP_RULE(3);

        final int ruleCategory;

        ParserRuleCategory(int ruleCategory) {
            this.ruleCategory = ruleCategory;
        }

        public int getRuleCategory() {
            return ruleCategory;
        }

    }

}

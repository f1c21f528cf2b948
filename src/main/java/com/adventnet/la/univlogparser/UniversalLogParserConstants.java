package com.adventnet.la.univlogparser;

import com.calvodex.itsf.common.log.parser.Constants;

import java.util.regex.Pattern;

/**
 * Patterns of the universal log parser, over the log parser's constants.
 */
public class UniversalLogParserConstants extends Constants {

    /**
     * One key=value pair: group 1 the key, group 2 a double-quoted value, group 3 an unquoted
     * one.
     */
    public static final Pattern KEY_VALUE_PAIR_FORMAT = Pattern.compile("([\\w.\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,;\"]*))");

    /**
     * A line made of key=value pairs only, separated by spaces, commas or semicolons.
     */
    public static final Pattern KEY_VALUE_PAIR_MATCH = Pattern.compile("^[\\s,;]*(?:[\\w.\\-]+\\s*=\\s*(?:\"[^\"]*\"|[^\\s,;\"]*)[\\s,;]*)+$");

    /**
     * A header line of comma-separated column names.
     */
    public static final Pattern COMMA_SEPARATED_HEADER_MATCHER = Pattern.compile("^\\s*#?\\s*[A-Za-z_][\\w .\\-()/]*(?:\\s*,\\s*[A-Za-z_][\\w .\\-()/]*)+\\s*$");
}

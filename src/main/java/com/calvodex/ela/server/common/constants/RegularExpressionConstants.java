/*
 * Precompiled regex patterns for splitting file paths, finding placeholders and matching UTC or
 * GMT offsets.
 */
package com.calvodex.ela.server.common.constants;

import java.util.regex.Pattern;

public class RegularExpressionConstants {

    /**
     * The greedy group 1 keeps everything through the last slash or backslash, so C:\logs\app.log
     * splits into C:\logs\ and app.log.
     */
    public static final Pattern FILE_PATH_PATTERN = Pattern.compile("(.+(?<!\\/)[\\/\\\\])(?!\\/)(.*)");
    public static Pattern dynamicDateFilePatternRegex = Pattern.compile("\\$\\{([^\\{]*)\\}");
    public static Pattern dynamicKeywordFilePatternRegex = Pattern.compile("\\$\\{\\{([^\\{]*)\\}\\}");
	/**
	 * Matches offsets such as GMT+05:30, where the minutes must be 00, 30 or 45.
	 */
	public static final Pattern TIME_ZONE_PATTERN=Pattern.compile("(?<Prefix>UTC|GMT)(?<Difference>[+-])(?<Hour>0?[0-9]|1[0-3]|14):(?<Minutes>[03]0|45)");
	public static final Pattern REGEX_HANDLER_PATTERN = Pattern.compile("\\@\\{([^\\{]*)\\}");

}

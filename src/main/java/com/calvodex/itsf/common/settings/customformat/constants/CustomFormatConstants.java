/*
 * String constants that name log format types and a default locale; the file import value sets the
 * category of a format when it is added or edited.
 */
package com.calvodex.itsf.common.settings.customformat.constants;

public class CustomFormatConstants {

    public static final String FORMAT_TYPE_FILE_IMPORT = "File import";
    public static final String FORMAT_TYPE_SYSLOG = "Syslog";
    public static final String FORMAT_TYPE_CUSTOM = "Custom";
    public static final String FORMAT_TYPE_PREDEFINED = "Predefined";

    public static final String DEFAULT_LOCALE = "en_US";
}

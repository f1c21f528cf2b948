/*
 * Holds the field-name keys of imported log records, each value equal to its constant's name. Most
 * of them also appear in ImportConstants.IMPORTED_EXCLUDED_FIELDS; RAWLOG, SKIP_THIS_LOG and
 * SEVERITY do not.
 */
package com.calvodex.itsf.common.logcollection.importlog.constants;

public class ImportLogFieldConstants {
    public static final String HOSTID = "HOSTID";
    public static final String APPID = "APPID";
    public static final String HOSTTYPE = "HOSTTYPE";
    public static final String HOSTNAME = "HOSTNAME";
    public static final String FORMATID = "FORMATID";
    public static final String RAWLOG = "RAWLOG";
    public static final String LOGTYPE = "LOGTYPE";
    public static final String MESSAGE = "MESSAGE";
    public static final String SKIP_THIS_LOG = "SKIP_THIS_LOG";
    public static final String TIME = "TIME";
    public static final String IMPORTED_TIME = "IMPORTED_TIME";
    public static final String IS_THROWAWAY = "IS_THROWAWAY";
    public static final String COMMON_SEVERITY = "COMMON_SEVERITY";
    public static final String SEVERITY = "SEVERITY";
}

/*
 * Holds string keys for report records. Each value equals its constant name, and CREATION_TIME,
 * MODIFICATION_TIME and SERVER_ID match the same-named keys in AuditProfileConstants.
 */
package com.calvodex.dsp.fileaudit.constants;

public class AuditReportConstants {
    public static final String REPORT_ID="REPORT_ID";
    public static final String REPORT_NAME="REPORT_NAME";
    public static final String REPORT_DISPLAY_NAME="REPORT_DISPLAY_NAME";
    public static final String CREATION_TIME="CREATION_TIME";
    public static final String MODIFICATION_TIME="MODIFICATION_TIME";
    public static final String DESCRIPTION="DESCRIPTION";
    public static final String IS_CUSTOM_REPORT="IS_CUSTOM_REPORT";
    public static final String IS_USER_BASED="IS_USER_BASED";
    public static final String OWNER="OWNER";
    public static final String VISIBILITY="VISIBILITY";
    public static final String SERVER_ID="SERVER_ID";
}

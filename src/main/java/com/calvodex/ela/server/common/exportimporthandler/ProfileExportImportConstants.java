/*
 * Tag names, import identifiers and URL pieces for profile export and import. EXPORT_DATA_URL ends
 * in "selIds=" so the selected ids are appended to it, and CORR_EXPORT_URL starts with "&" so it
 * follows those ids as another query parameter.
 */
package com.calvodex.ela.server.common.exportimporthandler;

/**
 * Constants used for profile export and import.
 */
public class ProfileExportImportConstants {

    public static final String CORRELATION_TAG = "Correlation";

    public static final String ALERT_TAG = "Alert";

    public static final String COMMON_DATA_TAG = "CommonData";

    public static final String ALERT_PROFILE_IMPORT = "AlertProfileImport";

    public static final String CORR_RULE_IMPORT = "CorrelationRuleImport";

    public static final String EXPORT_DATA_URL = "/event/servlet/ExportDownload?selIds=";

    public static final String CORR_EXPORT_URL = "&exportData=CorrelationRule";

}

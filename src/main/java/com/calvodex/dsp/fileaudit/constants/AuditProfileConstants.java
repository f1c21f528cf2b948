/*
 * Defines string keys for report profile fields as public static final values. Upper-case values
 * such as REPORTPROFILE_ID sit beside camelCase ones such as autoConfigure, so each key has to be
 * used with its exact value. CREATION_TIME, MODIFICATION_TIME and SERVER_ID carry the same strings
 * as the same-named keys in AuditReportConstants.
 */
package com.calvodex.dsp.fileaudit.constants;

public class AuditProfileConstants {
    public static final String REPORTPROFILE_ID="REPORTPROFILE_ID";
    public static final String REPORTPROFILE_NAME="REPORTPROFILE_NAME";
    public static final String REPORTPROFILE_DESCRIPTION="REPORTPROFILE_DESCRIPTION";
    public static final String CREATION_TIME="CREATION_TIME";
    public static final String MODIFICATION_TIME="MODIFICATION_TIME";
    public static final String IS_ENABLED="IS_ENABLED";
    public static final String IS_GLOBAL_PROFILE="IS_GLOBAL_PROFILE";
    public static final String IS_CUSTOM_PROFILE="IS_CUSTOM_PROFILE";
    public static final String SERVER_ID="SERVER_ID";
    public static final String PROFILE_TYPE="PROFILE_TYPE";

    public static final String AUTO_CONFIGURE="autoConfigure";
    public static final String SERVER_ID_LIST="SERVER_ID_LIST";
    /**
     * The value is capitalised and plural, "AlertConfigurations", unlike the constant name.
     */
    public static final String ALERT_CONFIGURATION="AlertConfigurations";

    public static final String INCLUDE_RULE_VARIABLE="includeRuleVariables";
    public static final String EXCLUDE_RULE_VARIABLE="excludeRuleVariables";
    public static final String INCLUDE_RULE_LIST="includeRuleList";
    public static final String EXCLUDE_RULE_LIST="excludeRuleList";

    public static final String IS_CLUSTER_PROFILE = "IS_CLUSTER_PROFILE";
    public static final String CONFIGURED_SERVER_COUNT = "CONFIGURED_SERVER_COUNT";
}

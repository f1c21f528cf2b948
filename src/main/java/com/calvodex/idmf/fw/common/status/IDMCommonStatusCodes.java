package com.calvodex.idmf.fw.common.status;

import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

/**
 * Integer status codes, all in the 1100xxx range and spaced by 10. Constants are grouped by
 * service, not sorted by value, so check the whole list before picking a new value to avoid a
 * duplicate.
 */
public class IDMCommonStatusCodes extends PredefinedStatusCodes{

    /* Azure AD statuses*/
    public static final int AAD_TENANT_MISMATCH = 1100010; // No I18N
    public static final int AAD_DUPLICATE_ENTRY = 1100020; // No I18N

    public static final int ACCESS_DENIED = 1100030; // No I18N

    public static final int NON_HOSTED = 1100100; // No I18N

    public static final int DUPLICATE_DOMAIN = 1100120; // No I18N
    public static final int NON_ADMIN = 1100130; // No I18N
    public static final int DOMAIN_MISMATCH = 1100140; // No I18N

    public static final int DUPLICATE_NAME = 1100150; // No I18N

    public static final int ORG_MISMATCH = 1100200; // No I18N
    public static final int NO_ACCESS = 1100230; // No I18N

    public static final int LOWER_EDITION = 1100240; // No I18N

    public static final int OAUTH_APP_BLOCKED = 1100250; //No i18N

    public static final int DUPLICATE_APP = 1100260; //No i18N

    /**
     * Its value falls between ORG_MISMATCH and NO_ACCESS, even though it is listed after
     * DUPLICATE_APP.
     */
    public static final int SALESFORCE_DUPLICATE_NAME = 1100220; // No I18N

    public static final int INVALID_GRANT = 1100270; // No I18N

    /* Slack Status*/
    public static final int SLACK_DUPLICATE_APP = 1100300; // No I18N
    public static final int SLACK_DUPLICATE_NAME = 1100320; // No I18N
    public static final int SLACK_ACCESS_DENIED = 1100330; // No I18N
    public static final int SLACK_INVALID_GRANT = 1100340; // No I18N

    public static final int TEAM_MISMATCH = 1100350; // No I18N

    public static final int INVALID_TOKEN = 1100400; //No i18N

    public static final int INVALID_SUBDOMAIN = 1100420; //No i18N

    public static final int DUPLICATE_ENTRY = 1100430; //No i18N

    public static final int FORBIDDEN_ACCESS = 1100440; //No i18N

    public static final int ACCOUNT_MISMATCH = 1100450; //No i18N

    public static final int BAD_CREDENTIALS = 1100460; //No i18N

    public static final int SUSPENDED_USER = 1100470; //No i18N

}

/*
 * Integer and long status codes for profile import and export, log-collection filters, threat
 * analytics, VirusTotal, dark-web checks, device and application setup, and import progress. The
 * class stands alone rather than extending PredefinedStatusCodes. Some numbers repeat values in
 * CommonErrorCodes, either with the same meaning or under a different name, and the import
 * progress codes are long.
 */
package com.calvodex.itsf.common.constants;

public class ITSFPredefinedStatusCodes
{
    public static final int RESOURCE_MISSING                        = 1001000;

    /**
     * Profile import and export codes run 1002000 to 1002009 in steps of one.
     */
    public static final int CANNOT_EXPORT_CORRELATION_PROFILE       = 1002000;

    public static final int CANNOT_EXPORT_DEFAULT_PROFILE           = 1002001;

    public static final int CANNOT_EXPORT_DEFAULT_THREAT_PROFILE    = 1002002;

    public static final int CANNOT_IMPORT_DUPLICATE_PROFILES        = 1002003;

    public static final int CANNOT_IMPORT_INVALID_PROFILE_NAME      = 1002004;

    public static final int CANNOT_IMPORT_INVALID_PROFILE           = 1002005;

    public static final int IMPORT_EXPORT_ERROR                     = 1002006;

    public static final int SIGMA_CORRELATION_RULE                  = 1002007;

    public static final int INVALID_SIGMA_RULE                      = 1002008;

    public static final int UNSUPPORTED_SIGMA_RULE                  = 1002009;

    /**
     * 1005001 is also DUPLICATE_CLP_RULE_NAME in CommonErrorCodes, so the two are not
     * distinguishable by value.
     */
    public static final int CORRELATION_ARCHIVE_REINDEX_ERROR       = 1005001;
    //Log Collection Filter Codes
    public static final int INVALID_LOG_COLLECTION_FILTER_NAME              = 1004000;
    /**
     * Filter codes run 1004000 to 1004009. CommonErrorCodes continues the 10040xx prefix at
     * 1004010 and above.
     */
    public static final int INVALID_LOG_COLLECTION_FILTER_CRITERIA_TYPE     = 1004001;
    public static final int DUPLICATE_LOG_COLLECTION_FILTER_PROFILE         = 1004002;
    public static final int EMPTY_LOG_COLLECTION_FILTER_CRITERIA            = 1004003;
    public static final int INVALID_LOG_COLLECTION_FILTER_LOG_TYPE_GROUP    = 1004004;
    public static final int PREDEFINED_FILTER_PROFILE_CHANGE_FAILED         = 1004005;
    public static final int INVALID_LOG_COLLECTION_FILTER_EVENTID_VALUE     = 1004006;
    public static final int INVALID_LOG_COLLECTION_FILTER_CRITERIA          = 1004007;
    public static final int EMPTY_LOG_COLLECTION_FILTER_DEVICE_LIST         = 1004008;
    public static final int PREDEFINED_FILTER_PROFILE_DELETE_FAILED         = 1004009;

    //l3c_threatAnalytics
    public static final int PLUGIN_UNAVAILABLE                              = 1110001;
    /**
     * These values are 1110001, 1111016 and 1111004, which do not form one consecutive run.
     */
    public static final int L3C_THREAT_ANALYTICS_SOURCE_REGEX_MISMATCH      = 1111016;
    public static final int L3C_ANALYTICS_DISABLED                          = 1111004;

    //VirusTotal Status Codes
    public static final int VIRUSTOTAL_ACCOUNT_NOT_CONFIGURED               = 1112001;
    /**
     * VirusTotal codes are consecutive from 1112001 to 1112009.
     */
    public static final int VIRUSTOTAL_ACCOUNT_DISABLED                     = 1112002;
    public static final int VIRUSTOTAL_INVALID_API_KEY                      = 1112003;
    public static final int VIRUSTOTAL_404_NOT_FOUND                        = 1112004;
    public static final int VIRUSTOTAL_QUOTA_EXCEEDED                       = 1112005;
    public static final int VIRUSTOTAL_INTERNAL_SERVER_ERROR                = 1112006;
    public static final int VIRUSTOTAL_ACCOUNT_INACTIVE                     = 1112007;
    public static final int VIRUSTOTAL_UNREACHABLE                          = 1112008;

    public static final int VIRUSTOTAL_SOURCE_REGEX_MISMATCH                = 1112009;

    //Dark Web Status Codes
    public static final int DARKWEB_DOMAIN_NOT_CONFIGURED                   = 1113015;
    /**
     * The dark-web codes 1113015 and 1113016 continue the run of OMS codes in CommonErrorCodes,
     * which ends at 1113014.
     */
    public static final int DARKWEB_ERROR_OCCURRED                          = 1113016;

    /**
     * 5202 follows INVALID_PATTERN (5201) in CommonErrorCodes.
     */
    public static final int FIELD_USED_IN_CORRELATION                       = 5202;

    //Common
    public static final int CANNOT_ADD_WINAPP_FOR_SYSDEVICE                 = 1100001;
    /**
     * Device and application codes run 1100001 to 1100007.
     */
    public static final int CANNOT_ADD_SYSAPP_FOR_WINDEVICE                 = 1100002;
    public static final int DEVICE_DOESNT_EXIST                             = 1100003;
    public static final int DUPLICATE_APPLICATION                           = 1100004;
    public static final int CANNOT_ADD_ONE_WINAPP_FOR_SYSDEVICE             = 1100005;
    public static final int CANNOT_ADD_ONE_SYSAPP_FOR_WINDEVICE             = 1100006;
    public static final int ALL_COLLECTORS_DOWN                             = 1100007;
    public static final int FAILED = 1;
    /**
     * FAILED and IO_OPERATION_FAILED match the values in CommonErrorCodes. FILE_NOT_FOUND (6657)
     * has the same value as LOGSOURCE_TO_BE_CONFIGURED there.
     */
    public static final int FILE_NOT_FOUND = 6657;
    public static final int IO_OPERATION_FAILED = 6663;
    public static final int NOT_REACHABLE = 7945;
    /**
     * This one is a long, unlike its int neighbours.
     */
    public static final long INVALID_CREDENTIALS = 7175L;

    //Import Status Codes
    public static final long IMPORT_NOT_STARTED = 1200001L;
    /**
     * Import states run 1200001 to 1200013, then jump to 1200016 for LOCATION_NOT_REACHABLE. All
     * are long, so an int variable needs a cast to hold one.
     */
    public static final long IMPORT_INITIAL_PROCESSING = 1200002L;
    public static final long IMPORT_IN_PROGRESS = 1200003L;
    public static final long IMPORT_SUCCESS = 1200004L;
    public static final long IMPORT_FAILED = 1200005L;
    public static final long IMPORT_PAUSED = 1200006L;
    public static final long IMPORT_DISABLE = 1200007L;
    public static final long IMPORT_CANCELLED = 1200008L;
    public static final long IMPORT_CONTINUOUS_SCANNING = 1200009L;
    public static final long IMPORT_NOT_SUPPORTED = 1200010L;
    public static final long INVALID_LOCATION = 1200011L;
    public static final long PROTOCOL_NOT_FOUND = 1200012L;
    public static final long FORMAT_MISMATCH = 1200013L;
    public static final long LOCATION_NOT_REACHABLE = 1200016L;

}

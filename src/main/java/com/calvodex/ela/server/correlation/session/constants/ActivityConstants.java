/*
 * Collects the string keys, numeric codes and limits shared by the activity session correlation
 * code, so every class reads the same field names, table names and thresholds. The top-level
 * constants cover log field names, table and column names, provider codes, event IDs, status and
 * search codes, and queue, scroll and size limits. The nested IndexConstants class names the
 * fields of a stored history document. Its three inner classes name the keys inside the
 * STATUS_INFO, INITIATORS_INFO and TERMINATORS_INFO objects.
 */
package com.calvodex.ela.server.correlation.session.constants;

public class ActivityConstants {

    /**
     * These are field names looked up in a log record, and they must match the stored keys
     * exactly, since renaming one changes which key is read.
     */
    public static final String PROVIDER_ID_INDEX_FIELD = "ACTDATA";

    public static final String ACTION_ID_INDEX_FIELD = "ACTION";

    public static final String ACT_FLAG_FIELD = "ACT_FLAG";

    public static final String ACT_INIT_FLAG_FIELD_VAL = "IN";

    public static final String DEVICE_BASED_TABLE_NAME = "DeviceActivityHistory";

    public static final String USER_BASED_TABLE_NAME = "UserActivityHistory";

    public static final String HISTOGRAM_AGGREGATION_KEY = "HISTOGRAM";

    public static final String DOC_ID_FIELD_NAME = "_uid";

    public static final String HOST_TYPE_FIELD_NAME = "HOSTTYPE";

    public static final String HOST_ID_FIELD_NAME = "HOSTID";

    public static final String LOGON_ID_FIELD_NAME = "LOGONID";

    public static final String HOST_TYPE_WINDOWS = "windows";

    public static final String HOST_TYPE_UNIX = "unix";

    public static final String DEFAULT_LOG_INDEX_REGEX = "logs*";

    public static final String SESSION_ID = "SESSION_ID";

    public static final String START_TIME = "START_TIME";

    public static final String END_TIME = "END_TIME";

    /**
     * Each history column is the table prefix ActivityHistory_ followed by a column name; the
     * start and end time columns are that prefix joined to IndexConstants.START_TIME and
     * IndexConstants.END_TIME.
     */
    public static final String ACTIVITY_HISTORY_COL_HISTORY_ID = "ActivityHistory_HISTORY_ID";

    public static final String ACTIVITY_HISTORY_COL_PROFILE_ID = "ActivityHistory_PROFILE_ID";

    public static final String ACTIVITY_HISTORY_COL_STATUS = "ActivityHistory_STATUS";

    public static final String ACTIVITY_HISTORY_COL_START_TIME = "ActivityHistory_HISTORY_START_TIME";

    public static final String ACTIVITY_HISTORY_COL_END_TIME = "ActivityHistory_HISTORY_END_TIME";

    public static final String ACTIVITY_HISTORY_COL_DURATION = "ActivityHistory_DURATION";

    public static final String ARCHIVE_COL_NAME = "ActivityArchivedTablesInfo_INIT_DOC_TABLE_ID";

    /**
     * Provider codes run from 0 to 4, with 0 as the default provider.
     */
    public static final int ACTIVITY_DEFAULT_PROVIDER = 0;

    public static final int ACTIVITY_WINDOWS_PROVIDER = 1;

    public static final int ACTIVITY_PMP_PROVIDER = 2;

    public static final int ACTIVITY_UNIX_PROVIDER = 3;

    public static final int ACTIVITY_VPN_PROVIDER = 4;

    public static final String INDEX_FIELDS_INIT_RULE = "NoSqlIndexFields_INIT";

    public static final String INDEX_FIELDS_TERM_RULE = "NoSqlIndexFields_TERN";

    public static final String INDEX_FIELDS_BREAKER_RULE = "NoSqlIndexFields_BREAK";

    public static final String INDEX_FIELDS_INIT_BREAKER_RULE = "NoSqlIndexFields_INIT_BREAK";

    /**
     * Event IDs are boxed Integers, so comparing two of them with == tests identity rather than
     * value (4634 lies outside the small cached range); use equals or intValue for a value
     * comparison.
     */
    public static final Integer ACCOUNT_LOGOFF_EVENT_ID = 4634;

    public static final Integer USER_INITIATED_LOGOFF_EVENT_ID = 4647;

    public static final Integer ACCOUNT_LOGON_EVENT_ID = 4624;

    public static final Integer EVENT_OBJECT_REQUEST_HANDLE = 4656;

    public static final Integer EVENT_OBJECT_HANDLE_CLOSED = 4658;

    public static final Integer EVENT_OBJECT_DELETED = 4660;

    public static final Integer EVENT_ACTION_PERFORMED_ON_OBJECT = 4662;

    public static final Integer EVENT_OBJECT_ACCESS = 4663;

    public static final Integer WINDOWS_STARTING_EVENT_ID_OLD = 512;

    public static final Integer WINDOWS_STARTING_EVENT_ID_NEW = 4608;

    /**
     * Search status codes are -1 for all, 0 for active and 1 for completed; the last two share
     * values with STATUS_INITIATED and STATUS_TERMINATED, but as Integer rather than Long.
     */
    public static final Integer SEARCH_STATUS_ALL = -1;

    public static final Integer SEARCH_STATUS_ACTIVE = 0;

    public static final Integer SEARCH_STATUS_COMPLETED = 1;

    /**
     * Several names here share text with top-level names, for example SESSION_ID. START_TIME and
     * END_TIME differ, though: here they carry the HISTORY_ prefix and the outer ones do not, so
     * code must pick the right class.
     */
    public static class IndexConstants {

        public static final String START_TIME = "HISTORY_START_TIME";

        public static final String END_TIME = "HISTORY_END_TIME";

        public static final String HISTORY_ID = "HISTORY_ID";

        public static final String DOC_TYPE = "DOC_TYPE";

        public static final String PROVIDER_ID = "PROVIDER_ID";

        public static final String STATUS = "STATUS";

        public static final String IS_PRIMARY = "IS_PRIMARY";

        public static final String INITIATOR_ID = "INITIATOR_ID";

        public static final String TERMINATOR_ID = "TERMINATOR_ID";

        public static final String SESSION_ID = "SESSION_ID";

        public static final String PRIMARY_HISTORY_ID = "PRIMARY_HISTORY_ID";

        public static final String SECONDARY_HISTORY_ID = "SECONDARY_HISTORY_ID";

        public static final String UUID = "UUID";

        public static final String PRIMARY_LOGON_ID = "PRIMARY_LOGON_ID";

        public static final String SECONDARY_LOGON_ID = "SECONDARY_LOGON_ID";

        public static final String STATUS_INFO = "STATUS_INFO";

        public static final String INITIATORS_INFO = "INITIATORS_INFO";

        public static final String TERMINATORS_INFO = "TERMINATORS_INFO";

        public static class STATUS_INFO_OBJECT {

            public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";

            public static final String STATUS = "STATUS";
        }

        public static class INITIATORS_INFO_OBJECT {

            public static final String ACTION_CONFIG_ID = "ACTION_CONFIG_ID";

            public static final String DOC_ID = "DOC_ID";

            public static final String INDEX = "INDEX";

            public static final String IS_PRIMARY = "IS_PRIMARY";

            public static final String DOC_TYPE = "DOC_TYPE";
        }

        /**
         * The initiator and terminator info objects use the same five keys with identical strings;
         * only this class adds END_TYPE.
         */
        public static class TERMINATORS_INFO_OBJECT {

            public static final String ACTION_CONFIG_ID = "ACTION_CONFIG_ID";

            public static final String DOC_ID = "DOC_ID";

            public static final String INDEX = "INDEX";

            public static final String IS_PRIMARY = "IS_PRIMARY";

            public static final String DOC_TYPE = "DOC_TYPE";

            public static final String END_TYPE = "END_TYPE";
        }
    }

    /**
     * The Long status codes 0, 1 and 2 equal the values of ActivityStatus INITIATED, TERMINATED
     * and BROKEN, so keep the two in step when changing either.
     */
    public static final Long STATUS_INITIATED = 0L;

    public static final Long STATUS_TERMINATED = 1L;

    public static final Long STATUS_BROKEN = 2L;

    public static final int SUB_ZERO_LIMIT = -1;

    public static final int SEARCH_TYPE_NORMAL = 1;

    public static final int SEARCH_TYPE_SCHEDULED_EXPORT = 3;

    /**
     * These are date and time patterns: day, abbreviated month and four-digit year, then 24-hour
     * hours, minutes and seconds.
     */
    public static final String TIMELINE_DATE_FORMAT = "dd MMM yyyy";

    public static final String TIMELINE_TIME_FORMAT = "HH:mm:ss";

    public static final String DOC_CACHE_FILE_NAME = "docCache.dmp";

    public static final int MAX_QUEUE_SIZE = 10;

    /**
     * Intervals are written as seconds times 1000: 10 * 1000 = 10000 here and 15 * 1000 = 15000
     * below, the same scale as the 300000 scroll time marked 5 min.
     */
    public static final long QUEUE_PROCESS_INTERVAL = 10 * 1000;

    public static final long SUCCESS_QUEUE_PROCESS_INTERVAL = 15 * 1000;

    public static final long ACTIVITY_SEARCH_SCROLL_TIME = 300000;// 5 min

    /**
     * This is bound to the scroll time, so search responses also expire at 300000 and change
     * together with it.
     */
    public static final long ACTIVITY_SEARCH_RESPONSE_EXPIRE_TIME = ACTIVITY_SEARCH_SCROLL_TIME;

    public static final long LOCK_UNLOCK_CHECK_TIME_DISPLACEMENT = 4000;

    public static final long LINKED_EVENT_TIME_DISPLACEMENT = 1000;

    public static final int FILTER_TABLE_SUB_AGGREGATION_SIZE = 5;

    public static final int FILTER_TABLE_PRIMARY_MIN_AGG_COUNT = 50;

    public static final int HISTORY_ROW_FETCH_MAX_FAIL_COUNT = 5;

    public static final int MAX_SEARCH_WINDOW = 10000;

    public static final int MAXIMUM_DOC_ID_COUNT = 1000;

    public static final int MAXIMUM_INDICES_COUNT = 10;

    public static final int RECENT_VPN_ACTIVITIES_DASHBOARD_ROW_COUNT = 15;

    public static final String ME_APP_PMP_SESSION__REPORT_FILTER = "MEApp_PMP_SESSION__REPORT_FILTER";

    public static final String ACTIVITY_HISTORY_CLIENT_TABLE = "SESSION_ACTIVITY_HISTORY";

    /**
     * The script subtracts a document's start time from its end time in the source fields; for
     * example, start 1000 and end 4000 give 3000. Its field names must match IndexConstants
     * START_TIME and END_TIME.
     */
    public static final String ACTIVITY_MONITORING_TOTAL_SESSION_TIME_ES_SCRIPT = "params['_source']['HISTORY_END_TIME'] - params['_source']['HISTORY_START_TIME']";

}

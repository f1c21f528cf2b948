/*
 * Holds the names used to read search aggregation results, along with a set of log analysis
 * templates. Each ESCriteria constant pairs a query with a $ANALYSIS_CRITERIA placeholder, the
 * fields to aggregate on and the labels results are reported under. It can also carry a map from
 * raw field values to those labels, a merge flag and an index type. Callers fill the placeholder
 * through getCriteria and read the other parts through getters, and every caller shares the same
 * enum values.
 */
package com.calvodex.ela.server.incident.workbench.data.constants;

import org.json.JSONObject;

public class AnalysisESDataConstants {

    /**
     * Key names for walking result maps, such as buckets, keyAsString and docCount, plus the logs_
     * index prefix; OTHERS matches the fallback key in the DEVICE_SEVERITY_EVENTS mapping.
     */
    public static class ESConstants {

        public static final String SESSION = "session";
        public static final String LOG_INDEX_PREFIX = "logs_";
        public static final String TIME = "TIME";
        public static final String BUCKETS = "buckets";
        public static final String AGGREGATION = "AGGREGATION";
        public static final String AGGREGATIONS = "aggregations";
        public static final String AS_MAP = "asMap";
        public static final String KEY_AS_STRING = "keyAsString";
        public static final String DOC_COUNT = "docCount";
        public static final String HITS = "hits";
        public static final String SOURCE = "source";
        public static final String OTHERS = "OTHERS";
        public static final String KEY = "key";
        public static final String MILLI_SECONDS = "millis";
    }

    public enum ESCriteria {
        /**
         * Maps seventeen report names onto three labels, and the mapping keys are the report names
         * from the query in lowercase, so a raw value is matched only in its lowercased form.
         */
        USER_ACCOUNT_MANAGEMENT(
                "($ANALYSIS_CRITERIA AND ((COMMON_REPORT_NAME : \"Unix User Added\") OR (COMMON_REPORT_NAME : \"User Account Created\") OR (COMMON_REPORT_NAME : \"Firewall User Added\") OR (COMMON_REPORT_NAME : \"Firewall Admin Account Added\") OR (COMMON_REPORT_NAME : \"Unix User Modified\") OR (COMMON_REPORT_NAME : \"Unix Password Changed\") OR (COMMON_REPORT_NAME : \"User Account Modified\") OR (COMMON_REPORT_NAME : \"User Account Password Reset\") OR (COMMON_REPORT_NAME : \"User Account Password Changes\") OR (COMMON_REPORT_NAME : \"Firewall User Modified\") OR (COMMON_REPORT_NAME : \"Firewall Admin Account Modified\") OR (COMMON_REPORT_NAME : \"Firewall User Enabled\") OR (COMMON_REPORT_NAME : \"Firewall User Disabled\") OR (COMMON_REPORT_NAME : \"Unix User Deleted\") OR (COMMON_REPORT_NAME : \"User Account Deleted\") OR (COMMON_REPORT_NAME : \"Firewall User Deleted\") OR (COMMON_REPORT_NAME : \"Firewall Admin Account Deleted\")))",
                new String[]{"COMMON_REPORT_NAME"},
                new String[]{"User Created", "User Modified", "User Deleted"},
                new JSONObject("{\"unix user added\":\"User Created\",\"user account created\":\"User Created\",\"firewall user added\":\"User Created\",\"firewall admin account added\":\"User Created\",\"unix user modified\":\"User Modified\",\"unix password changed\":\"User Modified\",\"user account modified\":\"User Modified\",\"user account password reset\":\"User Modified\",\"user account password changes\":\"User Modified\",\"firewall user modified\":\"User Modified\",\"firewall admin account modified\":\"User Modified\",\"firewall user enabled\":\"User Modified\",\"firewall user disabled\":\"User Modified\",\"unix user deleted\":\"User Deleted\",\"user account deleted\":\"User Deleted\",\"firewall user deleted\":\"User Deleted\",\"firewall admin account deleted\":\"User Deleted\"}"),
                Boolean.FALSE,
                null
        ),
        /**
         * Excludes events that have APPID or ADDONID, then aggregates by HOSTTYPE and SEVERITY.
         * The mapping nests the same way: the outer key is the lowercase host type windows or
         * OTHERS, and the inner key is a severity code. The same code can give different labels,
         * for example 0 gives ERROR under windows but EMERGENCY under OTHERS. This is the only
         * constant whose merge flag is true.
         */
        DEVICE_SEVERITY_EVENTS(
                "($ANALYSIS_CRITERIA AND (!(_exists_:\"APPID\") AND !(_exists_:\"ADDONID\") AND ((SEVERITY:\"0\") OR (SEVERITY:\"1\") OR (SEVERITY:\"2\") OR (SEVERITY:\"3\") OR (SEVERITY:\"4\") OR (SEVERITY:\"5\") OR (SEVERITY:\"6\") OR (SEVERITY:\"7\"))))",
                new String[]{"HOSTTYPE", "SEVERITY"},
                new String[]{
                        "ERROR",
                        "CRITICAL",
                        "WARNING",
                        "EMERGENCY",
                        "ALERT",
                        "FAILURE",
                        "INFORMATION",
                        "NOTICE",
                        "DEBUG",
                        "SUCCESS"
                },
                new JSONObject("{\"windows\":{\"0\":\"ERROR\",\"1\":\"WARNING\",\"2\":\"INFORMATION\",\"3\":\"SUCCESS\",\"4\":\"FAILURE\"},\"OTHERS\":{\"0\":\"EMERGENCY\",\"1\":\"ALERT\",\"2\":\"CRITICAL\",\"3\":\"ERROR\",\"4\":\"WARNING\",\"5\":\"NOTICE\",\"6\":\"INFORMATION\",\"7\":\"DEBUG\"}}"),
                Boolean.TRUE,
                null
        ),
        /**
         * Has no value mapping, and its labels are the same raw CHANGETYPE values that the query
         * matches.
         */
        FIM_EVENTS(
                "($ANALYSIS_CRITERIA AND ((CHANGETYPE : \"created\") OR (CHANGETYPE : \"modified\") OR (CHANGETYPE : \"deleted\") OR (CHANGETYPE : \"renamed\") OR (CHANGETYPE : \"permissionchanged\")))",
                new String[]{"CHANGETYPE"},
                new String[]{"created", "modified", "deleted", "renamed", "permissionchanged"},
                null,
                Boolean.FALSE,
                null
        ),
        /**
         * Two event IDs feed each label: 592 and 4688 give PROCESS_CREATED, while 593 and 4689
         * give PROCESS_TERMINATED.
         */
        PROCESS_AUDIT(
                "($ANALYSIS_CRITERIA AND (((EVENTID:592) OR (EVENTID:4688)) OR ((EVENTID:593) OR (EVENTID:4689))))",
                new String[]{"EVENTID"},
                new String[]{"PROCESS_CREATED", "PROCESS_TERMINATED"},
                new JSONObject("{\"592\":\"PROCESS_CREATED\",\"593\":\"PROCESS_TERMINATED\",\"4688\":\"PROCESS_CREATED\",\"4689\":\"PROCESS_TERMINATED\"}"),
                Boolean.FALSE,
                null
        ),
        /**
         * Has no aggregateBy fields, its key list names record fields, and the mapping turns each
         * of the four matched EVENTID values into a description.
         */
        SOFTWARE_DETAILS(
                "($ANALYSIS_CRITERIA AND ((((EVENTID:1033) OR (EVENTID:1036) OR (EVENTID:1034) OR (EVENTID:11923)) AND (SOURCE:MsiInstaller) AND (HOSTTYPE:Windows))))",
                null,
                new String[]{"VENDORNAME", "EVENTID"},
                new JSONObject("{\"1033\":\"Software Installed\",\"1036\":\"Software Updated\",\"1034\":\"Software Uninstalled\",\"11923\":\"Failed software installations due to privilege mismatches\"}"),
                Boolean.FALSE,
                null
        ),

        /**
         * Matches records with STATUS 0 and, like SOFTWARE_DETAILS, has no aggregateBy fields
         * while its key list names record fields.
         */
        ACTIVE_SESSIONS_OVERVIEW(
                "($ANALYSIS_CRITERIA AND (STATUS: 0))",
                null,
                new String[]{"HOSTNAME", "HISTORY_START_TIME"},
                null,
                Boolean.FALSE,
                null
        ),
        /**
         * This is the only constant with an index type; its aggregation fields, labels and mapping
         * are all null, so those getters return null here.
         */
        THREAT_BREACH_DATA(
                "($ANALYSIS_CRITERIA AND ((SOURCETYPE:\"breach\") OR (SOURCETYPE:\"botnet\")))",
                null,
                null,
                null,
                false,
                "DARKWEBINDEX"
        )
        ;

        private final String criteria;
        private final String[] aggregateBy;
        private final String[] aggregatedKey;
        /**
         * Either null or a JSONObject from raw value to label, nested one level deeper for each
         * aggregateBy field in DEVICE_SEVERITY_EVENTS.
         */
        private final JSONObject filedMapping;
        private final Boolean mergeOuterAggregation;
        private final String indexType;

        ESCriteria(String criteria, String[] aggregateBy, String[] aggregatedKey, JSONObject filedMapping, Boolean mergeOuterAggregation, String indexType) {
            this.criteria = criteria;
            this.aggregateBy = aggregateBy;
            this.aggregatedKey = aggregatedKey;
            this.filedMapping = filedMapping;
            this.mergeOuterAggregation = mergeOuterAggregation;
            this.indexType = indexType;
        }


        /**
         * Replaces every occurrence of the placeholder through String.replace, and a null argument
         * throws NullPointerException. For ACTIVE_SESSIONS_OVERVIEW with input (HOSTNAME:a), the
         * result is ((HOSTNAME:a) AND (STATUS: 0)).
         */
        public String getCriteria(String analysisESCriteria) {
            return criteria.replace("$ANALYSIS_CRITERIA", analysisESCriteria);
        }

        /**
         * This getter and those after it return the stored array or JSONObject itself, so a change
         * made by one caller is seen by every later user of the constant.
         */
        public String[] getAggregateBy() {
            return aggregateBy;
        }

        public String[] getAggregatedKey() {
            return aggregatedKey;
        }

        public JSONObject getFiledMapping() {
            return filedMapping;
        }

        public Boolean getMergeOuterAggregation() {
            return mergeOuterAggregation;
        }

        public String getIndexType() {
            return indexType;
        }
    }

}

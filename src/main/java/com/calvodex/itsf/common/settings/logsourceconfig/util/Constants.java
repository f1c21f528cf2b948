/*
 * Holds shared string keys for the log-format caches, plus three single-member enums that map the
 * import collection method to its stored values: a type string, a marker id and an audit id.
 * Nothing here holds state beyond fixed constants.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.util;

public class Constants {

    //cache keys
    public static final String FORMAT_ID_REPORT_NAME_MAP_CACHE = "FORMAT_ID_REPORT_NAME_MAP_CACHE";
    public static final String FORMAT_ID_REPORT_ID_MAP_CACHE = "FORMAT_ID_REPORT_ID_MAP_CACHE";
    public static final String FORMAT_ID_NAME_MAP_CACHE = "FORMAT_ID_NAME_MAP_CACHE";
    public static final String FORMAT_ID_PREFIX_MAP_CACHE = "FORMAT_ID_PREFIX_MAP_CACHE";
    public static final String FORMAT_ID_SUFFIX_MAP_CACHE = "FORMAT_ID_SUFFIX_MAP_CACHE";
    public static final String FORMAT_ID_USER_DEFINED_CACHE = "FORMAT_ID_USER_DEFINED_CACHE";
    public static final String FORMAT_ID_MULTI_LINE_COUNT_CACHE = "FORMAT_ID_MULTI_LINE_COUNT_CACHE";
    public static final String FORMAT_ID_DESC_MAP_CACHE = "FORMAT_ID_DESC_MAP_CACHE";
    public static final String PARSER_FORMAT_NAME_ID_CACHE = "PARSER_FORMAT_NAME_ID_CACHE";
    public static final String PARSER_FORMAT_WITH_LOCALE_NAME_ID_CACHE = "PARSER_FORMAT_WITH_LOCALE_NAME_ID_CACHE";

    /**
     * The value differs from the constant's name, so any code that reads or writes this cache by a
     * literal string must use FORMAT_DETAILS_CACHE.
     */
    public static final String PARSER_FORMAT_WITH_DETAILS_CACHE = "FORMAT_DETAILS_CACHE";

    // Types
    /**
     * Enum containing types of data collection
     */
    public enum LogCollectionType {
        /**
         * IMPORT represents the import historic data collection method
         */
        IMPORT("IMPORT_LOGS");

        final String logCollectionType;

        LogCollectionType(final String logCollectionType) {
            this.logCollectionType = logCollectionType;
        }

        public String getType() {
            return logCollectionType;
        }

    }

    public enum MarkerType {
        /**
         * MarkerType.IMPORT and AuditType.IMPORT both carry 1L, but they belong to separate enum
         * types and are not interchangeable in typed code.
         */
        IMPORT(1L);
        Long markerType;

        MarkerType(final Long markerType) {
            this.markerType = markerType;
        }

        public Long getType() {
            return markerType;
        }
    }

    public enum AuditType {
        IMPORT(1L);
        Long auditType;

        AuditType(final Long auditType) {
            this.auditType = auditType;
        }

        public Long getType() {
            return auditType;
        }
    }
}

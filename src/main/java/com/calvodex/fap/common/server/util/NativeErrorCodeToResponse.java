/*
 * Translates a native error code string, returned from a risk analysis file move or delete, into
 * two i18n keys: one for the response and one for the technician log. Each enum constant owns its
 * own lookup map, built once when the constant is initialized, and its three methods only read
 * that map. Callers pick MOVE or DELETE, can test isErrorCodeHandled, and then ask for either key.
 * A code that is not in the chosen map yields false and null rather than an exception.
 */
package com.calvodex.fap.common.server.util;

import java.util.HashMap;

/* This enum is used for to map the Risk Analysis file action(move/delete) error code's to response error codes,
 * It contains two keys named i18nKey and i18nKeyTechnicianLog inorder to map the value's with i18n keys and pack them to response*/
public enum NativeErrorCodeToResponse {

    /**
     * Holds twelve codes; "50" and "b7" are in MOVE but not in DELETE, so
     * DELETE.isErrorCodeHandled returns false for those two.
     */
    MOVE {
        // Filled by an instance initializer on an anonymous HashMap subclass. Lookups are exact,
        // case-sensitive string matches, so "B7" or "02" would not find the "b7" or "2" entries.
        final HashMap<String, RAErrorCode> errorCodeMapper = new HashMap<String, RAErrorCode>() {
            {
                    // Every entry repeats its map key as the RAErrorCode's own errorCode, so
                    // adding a code means writing the same string twice and both key strings in
                    // full.
                    put("0", new RAErrorCode("0", "dsp.risk_analysis.reports.incident_details.fileactions.move.moved_successfully", "dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.moved_successfully"));
                    put("8007203a", new RAErrorCode("8007203a", "dsp.risk_analysis.reports.incident_details.fileactions.move.no_response_from_native", "dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.no_response_from_native"));
                    put("2", new RAErrorCode("2", "dsp.risk_analysis.reports.incident_details.fileactions.move.file_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.file_not_found"));
                    put("3", new RAErrorCode("3", "dsp.risk_analysis.reports.incident_details.fileactions.move.path_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.path_not_found"));
                    put("5", new RAErrorCode("5", "dsp.risk_analysis.reports.incident_details.fileactions.move.access_denied","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.access_denied"));
                    put("20", new RAErrorCode("20", "dsp.risk_analysis.reports.incident_details.fileactions.move.another_active_process","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.another_active_process"));
                    put("43", new RAErrorCode("43", "dsp.risk_analysis.reports.incident_details.fileactions.move.network_name_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.network_name_not_found"));
                    put("50", new RAErrorCode("50", "dsp.risk_analysis.reports.incident_details.fileactions.move.file_exists","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.file_exists"));
                    put("b7", new RAErrorCode("b7", "dsp.risk_analysis.reports.incident_details.fileactions.move.filename_already_exists","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.filename_already_exists"));
                    put("35", new RAErrorCode("35", "dsp.risk_analysis.reports.incident_details.fileactions.move.network_path_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.network_path_not_found"));
                    put("51f", new RAErrorCode("51f", "dsp.risk_analysis.reports.incident_details.fileactions.move.no_logon_server","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.no_logon_server"));
                    put("52e", new RAErrorCode("52e", "dsp.risk_analysis.reports.incident_details.fileactions.move.logon_failure","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.logon_failure"));
            }
        };

        // A null code returns false, since no null key is ever put into the map.
        public boolean isErrorCodeHandled(String errorCode) {
            return errorCodeMapper.containsKey(errorCode);
        }

        // Assigns and null-checks in one expression. For example, "5" returns the access_denied
        // response key, while an unknown code such as "99" returns null, so callers must handle
        // null or call isErrorCodeHandled first.
        public String getI18nKey(String errorCode) {
            RAErrorCode raErrorCode ;
            if ((raErrorCode = errorCodeMapper.get(errorCode)) != null)
            {
                return raErrorCode.getI18nKey();
            }
            return null;
        }

        // Same lookup as getI18nKey, but returns the second key stored for the code, the one meant
        // for the technician log.
        public String getI18nKeyTechnicianLog(String errorCode) {
            RAErrorCode raErrorCode ;
            if ((raErrorCode = errorCodeMapper.get(errorCode)) != null)
            {
                return raErrorCode.getI18nKeyTechnicianLog();
            }
            return null;
        }

    },
    /**
     * Holds ten codes, which are the MOVE set without "50" and "b7"; its methods mirror MOVE's and
     * differ only in the map they read.
     */
    DELETE {
        // A separate map from MOVE's, so a code added to one constant is not seen by the other.
        final HashMap<String, RAErrorCode> errorCodeMapper = new HashMap<String, RAErrorCode>() {
            {
                put("0", new RAErrorCode("0", "dsp.risk_analysis.reports.incident_details.fileactions.delete.deleted_successfully", "dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.deleted_successfully"));
                put("8007203a", new RAErrorCode("8007203a", "dsp.risk_analysis.reports.incident_details.fileactions.delete.no_response_from_native", "dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.no_response_from_native"));
                put("2", new RAErrorCode("2", "dsp.risk_analysis.reports.incident_details.fileactions.delete.file_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.file_not_found"));
                put("3", new RAErrorCode("3", "dsp.risk_analysis.reports.incident_details.fileactions.delete.path_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.path_not_found"));
                put("5", new RAErrorCode("5", "dsp.risk_analysis.reports.incident_details.fileactions.delete.access_denied","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.access_denied"));
                put("20", new RAErrorCode("20", "dsp.risk_analysis.reports.incident_details.fileactions.delete.another_active_process","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.another_active_process"));
                put("43", new RAErrorCode("43", "dsp.risk_analysis.reports.incident_details.fileactions.delete.network_name_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.network_name_not_found"));
                put("35", new RAErrorCode("35", "dsp.risk_analysis.reports.incident_details.fileactions.delete.network_path_not_found","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.network_path_not_found"));
                put("51f", new RAErrorCode("51f", "dsp.risk_analysis.reports.incident_details.fileactions.delete.no_logon_server","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.no_logon_server"));
                put("52e", new RAErrorCode("52e", "dsp.risk_analysis.reports.incident_details.fileactions.delete.logon_failure","dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.logon_failure"));
            }
        };

        public boolean isErrorCodeHandled(String errorCode) {
            return errorCodeMapper.containsKey(errorCode);
        }

        public String getI18nKey(String errorCode) {
            RAErrorCode raErrorCode ;
            if ((raErrorCode = errorCodeMapper.get(errorCode)) != null)
            {
                return raErrorCode.getI18nKey();
            }
            return null;
        }
        public String getI18nKeyTechnicianLog(String errorCode) {
            RAErrorCode raErrorCode ;
            if ((raErrorCode = errorCodeMapper.get(errorCode)) != null)
            {
                return raErrorCode.getI18nKeyTechnicianLog();
            }
            return null;
        }
    };

    /**
     * Declared abstract so each constant supplies its own lookup against its own map; a new
     * constant that omits any of these three methods will not compile.
     */
    public abstract boolean isErrorCodeHandled(String errorCode);

    public abstract String getI18nKey(String errorCode);
    /**
     * Returns the technician-log key for the code, or null when the code is not in the constant's
     * map.
     */
    public abstract String getI18nKeyTechnicianLog(String errorCode);


}

/*
 * Holds the string keys shared by the workbench export code, grouped by area: export parameters,
 * PDF layout, export types, CSV, charts, tables and i18n keys. It also holds an enum that builds a
 * display name for an analysis from its criteria. The nested classes only hold constants, and
 * several groups repeat the same literal (WIDGETS, ANALYSIS_DETAILS, data), so the group a key
 * sits in does not change its value. AnalysisName.getAnalysisName is the only logic: it reads
 * values out of a criteria JSON object by following a small pattern stored in each constant.
 */
package com.calvodex.itsf.common.incident.workbench.export.constants;

import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataHandler;

import org.json.JSONObject;

public class WorkbenchExportConstants {

    /**
     * Each constant stores a pattern: ':' separates parts whose values are all appended, and '/'
     * inside a part lists alternative criteria keys, of which only the first one present is used.
     */
    public enum AnalysisName {
        /**
         * For example, USER_ANALYSIS splits into two parts, "DOMAIN/HOSTNAME" and "USERNAME",
         * while PROCESS_ANALYSIS has the single key ID with no alternatives.
         */
        USER_ANALYSIS("DOMAIN/HOSTNAME:USERNAME"), IP_ANALYSIS("IP/THREAT_SOURCE"), URL_ANALYSIS("URL/THREAT_SOURCE"), DOMAIN_ANALYSIS("DOMAIN/THREAT_SOURCE"), EMAIL_ANALYSIS("EMAIL/THREAT_SOURCE"), PROCESS_ANALYSIS("ID");

        private final String analysisName;

        AnalysisName(String analysisName) {
            this.analysisName = analysisName;
        }

        /**
         * Builds the name by appending each value found plus '/' and then trimming the last '/'.
         * Trace for USER_ANALYSIS with criteria {"hostname":"pc1","USERNAME":"admin"}: DOMAIN is
         * absent in both cases, so HOSTNAME is tried and found in lower case, giving "pc1/";
         * USERNAME adds "admin/"; trimming gives "pc1/admin". Parts with no matching key are
         * skipped silently, and if nothing matches the result is the empty string.
         */
        public String getAnalysisName(JSONObject criteria) throws Exception {
            StringBuilder result = new StringBuilder();
            String[] splitData = analysisName.split(":");
            for (String params : splitData) {
                if (params.contains("/")) {
                    String[] eitherOrData = params.split("/");
                    for (String eitherOrDatum : eitherOrData) {
                        // A key matches in its upper-case form or its lower-case form; when both
                        // exist, the exact upper-case key wins on the next line.
                        if (criteria.has(eitherOrDatum) || criteria.has(eitherOrDatum.toLowerCase())) {
                            String data = criteria.has(eitherOrDatum) ? criteria.getString(eitherOrDatum) : criteria.getString(eitherOrDatum.toLowerCase());
                            result.append(data);
                            result.append("/");
                            // Stops at the first alternative found, so in "DOMAIN/HOSTNAME" a
                            // present DOMAIN hides HOSTNAME.
                            break;
                        }
                    }
                } else {
                    // A part without '/' is a single key, checked the same way in both cases and
                    // skipped when absent.
                    if (criteria.has(params) || criteria.has(params.toLowerCase())) {
                        String data = criteria.has(params) ? criteria.getString(params) : criteria.getString(params.toLowerCase());
                        result.append(data);
                        result.append("/");
                    }
                }
            }
            // Drops the trailing separator added after the last value; the guard keeps delete from
            // running on an empty builder.
            if (result.length() > 0) {
                result.delete(result.length() - 1, result.length());
            }
            return result.toString();
        }
    }

    public static class Export {
        public final static String TABS = "TABS";
        public final static String EXPORT_ID = "EXPORT_ID";
        /**
         * Unlike the other keys, this value is the fully qualified class name of the export data
         * handler, so it changes if that class is moved or renamed.
         */
        public final static String EXPORT_DATA_HANDLER = IncidentWorkbenchExportDataHandler.class.getName();
        public final static String TIME_ZONE = "TIME_ZONE";
        public final static String LOCALE = "LOCALE";
        public final static String EXPORT_NAME = "EXPORT_NAME";
        public final static String ANALYSIS_DATA = "ANALYSIS_DATA";
        /**
         * Lower-case "data", which is distinct from Table.DATA, the upper-case "DATA".
         */
        public final static String DATA = "data";
        public final static String CHART_TYPE = "CHART_TYPE";
        public final static String WIDGETS = "WIDGETS";
        public final static String DATE_FORMAT = "DATE_FORMAT";
        public final static String ANALYSIS_DETAILS = "ANALYSIS_DETAILS";
        public final static String WIDGET_TYPE = "WIDGET_TYPE";
        public final static String EXPORT_TYPE = "EXPORT_TYPE";
        /**
         * Both TIMEZONE and TIME_ZONE exist with different values, so the reader must use the same
         * one the writer used.
         */
        public final static String TIMEZONE = "TIMEZONE";
        public final static String TIME_FORMAT = "TIME_FORMAT";
        public final static String ANALYSIS_ID = "ANALYSIS_ID";
        public final static String WORKBENCH_NAME = "WORKBENCH_NAME";
        public final static String TAB_COMPONENT_STRING = "its.analysis.tabs.component.";
        public final static String TABLES = "TABLES";
        public final static String CUSTOM_DATA = "CUSTOM_DATA";
        public final static String LOG_TIME = "LOGTIME";
        public final static String HOSTNAME = "HOSTNAME";
        public final static String TREE = "TREE";
        public final static String PROCESS_TIMELINE = "PROCESS_TIMELINE";
        public final static String COMPONENT_TITLE = "COMPONENT_TITLE";
        public final static String TABLE_DATA = "TABLE_DATA";

    }

    public static class ITextDesign{
        public final static String ANALYSIS_DETAILS = "ANALYSIS_DETAILS";
        public final static String LINK = "LINK";
        public final static String ANALYSIS = "Analysis";
        public final static String ID = "ID";
        public final static String TAB_HEADING = "TAB_HEADING";
        public final static String IS_TAB_DATA_AVAILABLE = "IS_TAB_DATA_AVAILABLE";
        public final static String LINK_COLUMN = "LINK_COLUMN";
        public final static String DETAILS = "details";
        public final static String PARAMS = "params";
        public final static String WIDTH = "width";
    }

    public static class ExportType {
        public final static String NO_DATA_AVAILABLE = "NO_DATA_AVAILABLE";
        public final static String HEADING_PAGE = "HEADING_PAGE";
        public final static String TABLE = "TABLE";
        public final static String ITEM_IMAGE = "ITEM_IMAGE";
        public final static String PDF = "pdf";
        public final static String CSV = "csv";
    }

    public static class CSVFile {
        public final static String ANALYSIS_TAB_HEADING = "ANALYSIS_TAB_HEADING";
        public final static String CSV_HEADING_PAGE = "CSV_HEADING_PAGE";
        public final static String CSV_TAB_HEADING_PAGE = "CSV_TAB_HEADING_PAGE";
        public static final String DATA = "data";
        public static final String COLUMN_DATA = "COLUMN_DATA";
    }

    public static class Chart {
        public final static String WIDGETS = "WIDGETS";
        public final static String SOURCE = "SOURCE";
        public final static String COUNT = "COUNT";
        public final static String COUNT_LC = "Count";
        public final static String X_AXIS = "xAxis";
        public final static String SERIES = "series";
        public final static String CATEGORIES = "categories";

    }

    public static class Table {
        public final static String DATA = "DATA";
        public final static String COLUMNS = "COLUMNS";
        public final static String ROWS = "ROWS";
        public final static String DURATION = "Duration";
        public final static String TABS_SC = "tab";
        public final static String PARAM_COLUMN = "PARAM_COLUMN";
        /**
         * Text "-" for a table cell that has no value.
         */
        public final static String EMPTY_DATA = "-";
    }

    public static class ExportI18N {
        public final static String NAME = "its.incident.workbench.user.name";
        public final static String VALUE = "its.incident.workbench.user.value";
    }


}

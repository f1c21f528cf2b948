/*
 * Names database tables and their columns, with one static nested class per table holding
 * TABLE_NAME plus column constants. Field names do not always match column text; for example,
 * AnalysisType.ANALYSIS_TYPE_ID holds "TYPE_ID", so code that refers to a column must use the
 * constant's value rather than its field name. Several tables share column text such as ORDER,
 * DISPLAY_NAME, DATA_HANDLER and MAPPING_ID, so a column constant identifies a column only
 * together with its class's TABLE_NAME.
 */
package com.calvodex.itsf.common.incident.workbench.constants;

public class TableNameConstants {

    public static class Analysis {
        public static final String TABLE_NAME = "ITSFAnalysis";
        public static final String ANALYSIS_ID = "ANALYSIS_ID";
        public static final String ANALYSIS_NAME = "ANALYSIS_NAME";
        public static final String ORDER = "ORDER";
        public static final String CREATED_TIME = "CREATED_TIME";
    }

    public static class AnalysisType {
        public static final String TABLE_NAME = "ITSFAnalysisType";
        /**
         * The column text is TYPE_ID, while the similarly named key in
         * AnalysisConstants.AnalysisRequestResponseConstants holds "ANALYSIS_TYPE_ID", so the two
         * strings are not interchangeable.
         */
        public static final String ANALYSIS_TYPE_ID = "TYPE_ID";
        public static final String ANALYSIS_TYPE_NAME = "TYPE_NAME";
        public static final String ANALYSIS_TYPE_DISPLAY_NAME = "DISPLAY_NAME";
        public static final String ANALYSIS_TYPE_ICON_CLASS = "ICON_CLASS";
        public static final String ANALYSIS_TYPE_EXPORT_DESIGN_HANDLER = "EXPORT_DESIGN_HANDLER";
        public static final String ANALYSIS_TYPE_DATA_HANDLER = "DATA_HANDLER";
    }

    public static class AnalysisVsUser {
        public static final String TABLE_NAME = "ITSFAnalysisVsUser";

        public static final String MAPPING_ID = "MAPPING_ID";
        public static final String USER_ID = "USER_ID";
        public static final String IS_ANALYSIS_OPEN = "IS_ANALYSIS_OPEN";

    }

    public static class AnalysisTabs {
        public static final String TABLE_NAME = "ITSFAnalysisTabs";
        public static final String TAB_ID = "TAB_ID";
        public static final String TAB_NAME = "TAB_NAME";
        /**
         * DISPLAY_NAME, DATA_HANDLER and CLIENT_COMPONENT match the column text in
         * AnalysisTabComponents, and AnalysisType also uses DISPLAY_NAME and DATA_HANDLER.
         */
        public static final String TAB_DISPLAY_NAME = "DISPLAY_NAME";
        public static final String TAB_DATA_HANDLER = "DATA_HANDLER";
        public static final String TAB_CLIENT_COMPONENT = "CLIENT_COMPONENT";
        public static final String IS_TAB_CRITERIA_NEEDED = "IS_TAB_CRITERIA_NEEDED";
        public static final String IS_EXPORT_NEEDED = "IS_EXPORT_NEEDED";
        public static final String IS_ENABLED = "IS_ENABLED";
        /**
         * Holds "ORDER", the same column text as Analysis.ORDER and
         * AnalysisTabVsComponents.TAB_COMPONENT_DISPLAY_ORDER.
         */
        public static final String TAB_DISPLAY_ORDER = "ORDER";
    }

    public static class AnalysisTabComponents {
        public static final String TABLE_NAME = "ITSFAnalysisTabComponents";
        public static final String TAB_COMPONENT_ID = "TAB_COMPONENT_ID";
        public static final String TAB_COMPONENT_NAME = "TAB_COMPONENT_NAME";
        public static final String TAB_COMPONENT_DISPLAY_NAME = "DISPLAY_NAME";
        public static final String TAB_COMPONENT_DATA_HANDLER = "DATA_HANDLER";
        public static final String TAB_COMPONENT_CLIENT_COMPONENT = "CLIENT_COMPONENT";
    }

    public static class AnalysisTabVsComponents {
        public static final String TABLE_NAME = "ITSFAnalysisTabsVsComponents";
        public static final String MAPPING_ID = "MAPPING_ID";
        public static final String TAB_COMPONENT_DISPLAY_ORDER = "ORDER";
    }

    public static class AnalysisCriteria {
        public static final String TABLE_NAME = "ITSFAnalysisCriteria";
        public static final String CRITERIA_ID = "CRITERIA_ID";
        public static final String CRITERIA_VALUE = "CRITERIA_VALUE";
    }

    public static class AnalysisTabCriteria {
        public static final String TABLE_NAME = "ITSFAnalysisTabCriteria";
        public static final String TAB_CRITERIA_ID = "TAB_CRITERIA_ID";
        /**
         * Holds "CRITERIA_VALUE", the same text as AnalysisCriteria.CRITERIA_VALUE, although the
         * two belong to different tables.
         */
        public static final String TAB_CRITERIA_VALUE = "CRITERIA_VALUE";
    }

    public static class IncidentWorkbench {
        public static final String TABLE_NAME = "ITSFIncidentWorkbench";
        public static final String WORKBENCH_ID = "WORKBENCH_ID";
        public static final String WORKBENCH_NAME = "WORKBENCH_NAME";

    }

    public static class IncidentWorkbenchVsAnalysis {
        public static final String TABLE_NAME = "ITSFIncidentWorkbenchVsAnalysis";

        public static final String MAPPING_ID = "MAPPING_ID";

    }

    public static class IncidentVsIncidentWorkbench {
        public static final String TABLE_NAME = "ITSFIncidentVsIncidentWorkbench";
        public static final String MAPPING_ID = "MAPPING_ID";
        public static final String INCIDENT_ID = "INCIDENT_ID";
    }

    public static class AnalysisTypeVsFields {
        public static final String TABLE_NAME = "ITSFAnalysisTypeVsFields";
        public static final String MAPPING_ID = "MAPPING_ID";
    }

    public static class ADSFields {
        /**
         * ADSFields is the only table name in this class that does not start with ITSF.
         */
        public static final String TABLE_NAME = "ADSFields";
        public static final String FIELD_ID = "FIELD_ID";
        public static final String NAME = "NAME";
    }
    /**
     * Sits on the outer class rather than in any table group, and holds "*", which in SQL selects
     * every column.
     */
    public static final String ALL_COLUMNS = "*";
}

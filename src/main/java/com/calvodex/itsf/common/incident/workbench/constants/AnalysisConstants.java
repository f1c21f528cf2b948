/*
 * Holds only public static final String constants, grouped into static nested classes by area:
 * action names, request and response map keys, data source response keys, criteria keys, component
 * keys, cache names, tracker action names and incident evidence values. No class here has state or
 * methods, so each value is read as AnalysisConstants.Group.NAME. As compile-time constants they
 * are inlined into the code that reads them, so changing a value needs that code recompiled.
 * Several values repeat across groups, and changing one copy leaves the others as they were.
 */
package com.calvodex.itsf.common.incident.workbench.constants;

public class AnalysisConstants {

    /**
     * Each value here spells its own field name exactly, so a search for the identifier also finds
     * the string.
     */
    public static class AnalysisActionConstants {
        public static final String VIEW_ANALYSIS = "VIEW_ANALYSIS";
        public static final String CREATE_ANALYSIS = "CREATE_ANALYSIS";
        public static final String MANAGE_INCIDENT = "MANAGE_INCIDENT";
        public static final String MANAGE_INCIDENT_RULES = "MANAGE_INCIDENT_RULES";
    }

    /**
     * Sits on the outer class rather than in a group, so it is read directly as
     * AnalysisConstants.ANALYSIS_DATA_SOURCE_HANDLER.
     */
    public static final String ANALYSIS_DATA_SOURCE_HANDLER = "ANALYSIS_DATA_SOURCE_HANDLER";

    public static class AnalysisRequestResponseConstants {
        public static final String ANALYSIS_LIST = "ANALYSIS_LIST";
        public static final String ANALYSIS_TAB_LIST = "ANALYSIS_TAB_LIST";
        /**
         * The value says COMPONENT while the field name says COMPONENTS, so any text compared
         * against this key must be "ANALYSIS_TAB_COMPONENT_LIST".
         */
        public static final String ANALYSIS_TAB_COMPONENTS_LIST = "ANALYSIS_TAB_COMPONENT_LIST";
        public static final String ANALYSIS_TAB_DATA = "ANALYSIS_TAB_DATA";
        public static final String ANALYSIS_TAB_COMPONENT_DATA = "ANALYSIS_TAB_COMPONENT_DATA";
        /**
         * ID and TITLE are lowercase while the other keys in this group are uppercase, and String
         * keys compare case-sensitively, so "id" and "ID" are separate entries.
         */
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String ICON_CLASS = "ICON_CLASS";
        public static final String ANALYSIS_ID = "ANALYSIS_ID";
        public static final String ANALYSIS_NAME = "ANALYSIS_NAME";
        public static final String ANALYSIS_CREATED_TIME = "ANALYSIS_CREATED_TIME";
        public static final String ANALYSIS_TYPE_ID = "ANALYSIS_TYPE_ID";
        public static final String ANALYSIS_TYPE_NAME = "ANALYSIS_TYPE_NAME";
        public static final String ANALYSIS_TAB_ID = "ANALYSIS_TAB_ID";
        public static final String CUSTOM_PARAMS = "CUSTOM_PARAMS";
        public static final String ANALYSIS_TAB_COMPONENT_ID = "ANALYSIS_TAB_COMPONENT_ID";
        /**
         * ANALYSIS_CRITERIA, ANALYSIS_TAB_CRITERIA and LOG_UUID hold the same text as the
         * like-named fields in AnalysisCriteriaConstants, so either group yields identical keys.
         */
        public static final String ANALYSIS_CRITERIA = "ANALYSIS_CRITERIA";
        public static final String LOG_UUID = "LOG_UUID";
        public static final String LOG_TIME = "LOG_TIME";
        public static final String MODULE = "MODULE";
        public static final String ANALYSIS_TAB_CRITERIA = "ANALYSIS_TAB_CRITERIA";
        public static final String TAB_NAME = "TAB_NAME";
        public static final String TAB_ID = "TAB_ID";
        public static final String TAB_COMPONENT_NAME = "TAB_COMPONENT_NAME";
        public static final String TAB_COMPONENT_ID = "TAB_COMPONENT_ID";
        public static final String TAB_COMPONENT_TITLE = "TAB_COMPONENT_TITLE";
        public static final String CLIENT_COMPONENT = "CLIENT_COMPONENT";
        public static final String IS_LIVE_DATA = "IS_LIVE_DATA";
        public static final String INCIDENT_ID = "INCIDENT_ID";
        public static final String INCIDENT_DATA = "INCIDENT_DATA";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
        public static final String DUE_DATE = "DUE_DATE";
        public static final String USER_ID = "USER_ID";
        public static final String ANALYSIS_DATA = "ANALYSIS_DATA";
        public static final String STATUS = "STATUS";
        public static final String ANALYSIS_COUNT = "ANALYSIS_COUNT";
        public static final String TYPE = "TYPE";
        public static final String DATE = "DATE";
        public static final String CRITERIA = "CRITERIA";
    }

    public static class AnalysisDataSourceResponseConstants {
        public static final String TIME_DATA = "TIME_DATA";
        public static final String VALUE_DATA = "VALUE_DATA";
        public static final String CATEGORY_VALUE = "CATEGORY_VALUE";
    }

    public static class AnalysisCriteriaConstants {
        public static final String TIME = "TIME";
        public static final String TIME_SLICE = "TIME_SLICE";
        public static final String START_TIME = "START_TIME";
        public static final String END_TIME = "END_TIME";
        public static final String ANALYSIS_CRITERIA = "ANALYSIS_CRITERIA";
        public static final String ANALYSIS_TAB_CRITERIA = "ANALYSIS_TAB_CRITERIA";
        /**
         * The field is named ANALYSIS_TAB_CRITERIA_ID but holds "TAB_CRITERIA_ID", the same text
         * as the TAB_CRITERIA_ID column in TableNameConstants.AnalysisTabCriteria.
         */
        public static final String ANALYSIS_TAB_CRITERIA_ID = "TAB_CRITERIA_ID";
        public static final String DRILL_DOWN_CRITERIA = "DRILL_DOWN_CRITERIA";
        public static final String LOG_UUID = "LOG_UUID";
        public static final String THREAT_SOURCE = "THREAT_SOURCE";
        public static final String IP = "IP";
        public static final String URL = "URL";
        public static final String DOMAIN = "DOMAIN";
        public static final String EMAIL = "EMAIL";
    }

    public static class AnalysisComponentConstants {
        /**
         * NAME, DATA and VALUE are lowercase, unlike the keys below them, so VALUE here differs
         * from VALUE in AnalysisRequestResponseConstants by case alone.
         */
        public static final String NAME = "name";
        public static final String DATA = "data";
        public static final String VALUE = "value";
        public static final String COMPONENT_PARAMS = "COMPONENT_PARAMS";
        public static final String COMPONENT = "COMPONENT";
        public static final String ICON_CLASS = "ICON_CLASS";
        public static final String CLASS_NAME = "CLASS_NAME";
        public static final String CLIENT_COMPONENT = "CLIENT_COMPONENT";
        public static final String ORDER_BY = "ORDER_BY";
        public static final String COMPONENT_DATA = "COMPONENT_DATA";
        /**
         * Holds the same text as VALUE_DATA in AnalysisDataSourceResponseConstants.
         */
        public static final String VALUE_DATA = "VALUE_DATA";
    }

    public static class AnalysisCacheConstants {
        public static final String ANALYSIS_DETAILS = "ANALYSIS_DETAILS";
        public static final String ANALYSIS_TAB_DETAILS = "ANALYSIS_TAB_DETAILS";
        public static final String WORKBENCH_ANALYSIS_DETAILS = "WORKBENCH_ANALYSIS_DETAILS";
        public static final String ANALYSIS_TYPE_VS_FIELDS = "ANALYSIS_TYPE_VS_FIELDS";
    }

    public static class METrackerConstants {
        public static final String ACTION_NAME = "ACTION_NAME";
        /**
         * CREATE_ACTION and TAB_VIEW_ACTION end with an underscore, unlike the other action names.
         * CREATE_ACTION is also a prefix of CREATE_INCIDENT_ACTION:
         * "IWB_CREATE_INCIDENT".startsWith("IWB_CREATE_") is true, so a prefix test against
         * CREATE_ACTION matches both. Every value in this group except ACTION_NAME starts with
         * IWB_.
         */
        public static final String CREATE_ACTION = "IWB_CREATE_";
        public static final String TAB_VIEW_ACTION = "IWB_TAB_VIEW_";
        public static final String ADD_TO_INCIDENT_ACTION = "IWB_INCIDENT_EVIDENCE"; //No I18N
        public static final String CREATE_INCIDENT_ACTION = "IWB_CREATE_INCIDENT"; //No I18N
        public static final String EVIDENCE_WORKBENCH_VIEW_ACTION = "IWB_INCIDENT_EVIDENCE_VIEW"; //No I18N
        public static final String EXPORT_ACTION = "IWB_EXPORT"; //No I18N
        public static final String INCIDENT_EXPORT_ACTION = "IWB_INCIDENT_EXPORT"; //No I18N
    }

    public static class IncidentHandlerConstants {
        public static final String EVIDENCE_TAB_NAME = "EVIDENCE";
        public static final String LOG_OBTAINED_FROM = "LOG_OBTAINED_FROM";
        public static final String LOG_OBTAINED_FROM_WORKBENCH = "WORKBENCH";
        public static final String TYPE_OF_EVIDENCE = "TYPE_OF_EVIDENCE";
        public static final String TYPE_OF_EVIDENCE_LOG = "LOG";
        public static final String WORKBENCH_ID = "WORKBENCH_ID";
        public static final String ID_LIST = "ID_LIST";
        /**
         * Holds "INCIDENT_WORKBENCH", the same text as WORKBENCH_SERVER_VALUE in
         * AnalysisFieldDropdownConstants.
         */
        public static final String EXPORT_MODULE_WORKBENCH = "INCIDENT_WORKBENCH"; //No I18N
        public static final String MESSAGE = "MESSAGE";
        /**
         * Starts with a space and a dash, so appending it straight after a name, e.g. "Phishing
         * triage", gives "Phishing triage - Incident Workbench has been attached" with the
         * separator already in place.
         */
        public static final String MESSAGE_SUFFIX = " - Incident Workbench has been attached"; //No I18N
    }
}

/*
 * Declares only String constants for a table field dropdown: uppercase setting keys, and the fixed
 * values for a workbench entry and a search entry, each with a server value and an icon class. The
 * workbench entry also has a client value, an action and a delegation action. The class has no
 * state or methods.
 */
package com.calvodex.itsf.common.incident.workbench.constants;

public class AnalysisFieldDropdownConstants {
    public static final String NAME = "NAME";
    /**
     * Unlike the uppercase keys around it, this value is a lowercase hyphenated name.
     */
    public static final String COMPONENT_NAME = "ads-table-field-dropdown";
    public static final String TITLE = "TITLE";
    public static final String COMPARE_NEEDED = "COMPARE_NEEDED";
    public static final String DROPDOWN_WITH_ICON = "DROPDOWN_WITH_ICON";
    public static final String IS_HIGHLIGHTED = "IS_HIGHLIGHTED";
    public static final String CONTAINER = "CONTAINER";
    public static final String DROPDOWN_MENU_CUSTOM_LEFT_ADJUSTMENT = "DROPDOWN_MENU_CUSTOM_LEFT_ADJUSTMENT";
    public static final String SCROLL_CONTAINER = "SCROLL_CONTAINER";
    public static final String SCROLL_ADJUSTMENT = "SCROLL_ADJUSTMENT";
    public static final String COLUMN_KEY = "COLUMN_KEY";
    public static final String COLUMN_DISPLAY_NAME = "COLUMN_DISPLAY_NAME";
    public static final String TOOLTIP_CONTAINER = "TOOLTIP_CONTAINER";
    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    public static final String CUSTOM_ACTION = "CUSTOM_ACTION";
    public static final String DELEGATION_ACTION = "DELEGATION_ACTION";
    public static final String ICON_CLASS = "ICON_CLASS";
    public static final String WORKBENCH_SERVER_VALUE = "INCIDENT_WORKBENCH";
    public static final String WORKBENCH_CLIENT_VALUE = "its.incident.workbench.go_to_incident_workbench";
    public static final String WORKBENCH_ACTION = "triggerIncidentWorkbench";
    public static final String WORKBENCH_DELEGATION_ACTION = "hasIncidentWorkbenchAccess";
    /**
     * WORKBENCH_ICON and SEARCH_ICON differ only in their icon class and share the trailing
     * spacing classes, so a spacing change has to be made in both strings.
     */
    public static final String WORKBENCH_ICON = "fw-inline-icon fw-icn-computer-search fw-mt-m2 fw-ml-m2";
    /**
     * SEARCH_SERVER_VALUE and SEARCH both hold "SEARCH".
     */
    public static final String SEARCH_SERVER_VALUE = "SEARCH";
    public static final String SEARCH_ICON = "fw-inline-icon fw-icn-search2 fw-mt-m2 fw-ml-m2";
    public static final String DROPDOWN_CONTENT = "DROPDOWN_CONTENT";
    public static final String PARAMS = "PARAMS";
    public static final String USE_COMMON_CALL_BACK = "USE_COMMON_CALL_BACK";
    public static final String COMPONENT = "COMPONENT";
    public static final String TOOLTIP_TRUNCATE = "TOOLTIP_TRUNCATE";
    public static final String SEARCH = "SEARCH";
    public static final String IS_SEARCHABLE = "IS_SEARCHABLE";
    /**
     * The value is camelCase, unlike the uppercase keys above, and matching on it is
     * case-sensitive.
     */
    public static final String IS_DROPDOWN = "isDropDown"; //No I18N
}

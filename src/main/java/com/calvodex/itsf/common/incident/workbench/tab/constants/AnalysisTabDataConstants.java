package com.calvodex.itsf.common.incident.workbench.tab.constants;

/*
 * These constant variables are used as keys to store some key information of widget result
 * */
public class AnalysisTabDataConstants {
    // For storing the information of whether data is available for the current criteria
    public static final String IS_DATA_AVAILABLE    = "IS_DATA_AVAILABLE";
    // For storing the information of whether the error data to be displayed instead of normal no data display.
    public static final String IS_ERROR_DISPLAY    = "IS_ERROR_DISPLAY";
    /**
     * Key under which chart and table results carry the widget's component name.
     */
    public static final String COMPONENT_NAME       = "componentName";
    public static final String NO_DATA_COMPONENT_NAME = "ads-no-device-alert";
    // Widget Title to be displayed in the dashlet title area
    public static final String TITLE                = "TITLE";
    // Says that no border decoration is needed for this widget component
    public static final String NO_BORDER            = "NO_BORDER";
    // Key for custom height. Ex: Used in No Data display to adjust the height properly
    public static final String CUSTOM_HEIGHT        = "CUSTOM_HEIGHT";
    /**
     * Value paired with CUSTOM_HEIGHT for the no-data display.
     */
    public static final String NO_DATA_CUSTOM_HEIGHT = "fw-mh-250";
    /**
     * Message key resolved per locale, not the displayed text itself.
     */
    public static final String NO_DATA_MESSAGE      = "ads.statuscode.displaytext.nodata"; 
}

/*
 * Holds the response keys, CSS classes and localized texts for the correlation diagnostics view.
 * Most values are plain key strings. MILDHOVERDATA, SEVEREHOVERDATA and TOTALMEM are read from
 * ProductBundle once, when the class is first loaded.
 */
package com.calvodex.ela.server.correlation.auditdata;

import com.adventnet.la.util.ProductBundle;

public class CorrelationDiagnosticConstants {

    public static final String RULE_NAME = "RULE_NAME";
    public static final String RULE_ID = "RULE_ID";
    /**
     * The value is camel-cased, unlike the upper-case keys around it, so clients must use this
     * exact spelling.
     */
    public static final String ISDEACTIVATED = "IsDeactivated";
    public static final String ACTION_NAME = "ACTION_NAME";
    public static final String MISS_RATIO = "MISS_RATIO";
    public static final String WARNING = "WARNING";
    public static final String HOVERDATA = "HOVERDATA";
    /**
     * These texts are fixed when the class initializes, so a later change to the bundle is not
     * reflected, and a failure to load the bundle would stop the class from loading.
     */
    public static final String MILDHOVERDATA = ProductBundle.getInstance().getString("ela.correlation.diagnostics.mild.hoverdata");
    public static final String SEVEREHOVERDATA = ProductBundle.getInstance().getString("ela.correlation.diagnostics.severe.hoverdata");
    /**
     * Icon class strings for the mild and severe warning levels, matching the two hover texts
     * above.
     */
    public static final String MILD_CLASS = "fw-inline-icon fw-icn-warning-info";
    public static final String SEVERE_CLASS = "fw-inline-icon fw-icn-danger-sm";
    public static final String MEMORY_CONSUME = "MEMORY_CONSUME";
    public static final String MEMORY_PERCENTAGE = "MEMORY_PERCENTAGE";
    public static final String TOTALMEM = ProductBundle.getInstance().getString("ela.correlation.diagnostics.total_memory");
    public static final String ACTIONSLIST = "ACTIONSLIST";
    public static final String RULE_MEMORY_CONSUME = "RULE_MEMORY_CONSUME";
    public static final String ACTION_KEY_HREF = "ACTION_KEY_HREF";
    public static final String ACTION_KEY = "ACTION_KEY";

    public static final String RULE_WARNING = "RULE_WARNING";
    /**
     * The key sent is "DATA", not the constant's name.
     */
    public static final String RESPONSE_DATA = "DATA";
    public static final String TOTAL_PERCENTAGE = "TOTAL_PERCENTAGE";
    public static final String PERFORMANCE_STATUS_CLASS = "PERFORMANCE_STATUS_CLASS";
    public static final String PERFORMANCE_ICON_CLASS = "PERFORMANCE_ICON_CLASS";
    public static final String PERFORMANCE_KNOW_MORE_LINK = "PERFORMANCE_KNOW_MORE_LINK";
    public static final String PERFORMANCE_DATA = "PERFORMANCE_DATA";
    public static final String PERFORMANCE_TEXT = "PERFORMANCE_TEXT";

    public static final String TABLE_STRUCTURE= "TABLE_STRUCTURE";
    public static final String COLUMN_NAME="COLUMN_NAME";
    public static final String TOOLTIP="TOOLTIP";
    public static final String TOOLTIP_TEXT ="TOOLTIP_TEXT";
}

/*
 * Holds string keys for graph settings such as ids, title, axis columns and labels, limit and sort
 * order, plus flags for dashboards and add or delete results.
 */
package com.calvodex.dsp.framework.constants;

public class GraphConstants
{
    public static final String GRAPH_ID = "GRAPH_ID";
    public static final String GRAPH_NAME = "GRAPH_NAME";
    public static final String GRAPH_OPTIONS = "GRAPH_OPTIONS";
    public static final String DEFAULT_GRAPH_ID = "DEFAULT_GRAPH_ID";
    public static final String GRAPH_OPT_ID = "GRAPH_OPT_ID";
    public static final String GRAPH_TITLE = "GRAPH_TITLE";
    /**
     * The constant is named LIMIT but its key text is LIMIT_VALUE.
     */
    public static final String LIMIT = "LIMIT_VALUE";
    public static final String GROUP_BY = "GROUP_BY";
    /**
     * Upper-case XCOLUMN and YCOLUMN differ from FAPConstants.XCOLUMN and YCOLUMN, which hold
     * xColumn and yColumn.
     */
    public static final String XCOLUMN = "XCOLUMN";
    public static final String YCOLUMN = "YCOLUMN";
    public static final String XLABEL = "XLABEL";
    public static final String YLABEL = "YLABEL";
    public static final String SORT_ORDER = "SORT_ORDER";
    public static final String IS_ADDED = "IS_ADDED";
    
    public static final String IS_DOMAIN = "isDomain";
    public static final String ADD_OR_DELETE_STATUS = "addOrDeleteStatus";
    public static final String STATUS=  "STATUS";
    
    public static final String IS_ADD_OR_DELETE = "IsAddOrDelete";
    
    public static final String IS_DASHBOARD ="isDashBoard";
    public static final String VIEW_ID ="VIEW_ID";
    public static final String IS_SAVED = "isSaved";
    public static final String TABLE_ID = "TABLE_ID";
    public static final String TIMEPERIOD_ID = "TIMEPERIOD_ID";

    public static final String ADDITIONAL_INFO = "additionalInfo";
    
    /**
     * A non-null literal, so code that checks for it must compare with equals; a null test never
     * matches it.
     */
    public static final String NULL_VALUE = "-NA-";
}

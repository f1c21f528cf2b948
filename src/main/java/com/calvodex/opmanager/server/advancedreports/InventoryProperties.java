package com.calvodex.opmanager.server.advancedreports;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A column of a report component. TEXT or NUMERIC says how filter values are bound. Filter values
 * map stored codes to display keys. A function column is computed in the component's query and
 * named by its display name there; a custom function column is converted for display by
 * AdvancedReportsCustomFunctions.
 */
public class InventoryProperties {

    public String columnName;
    public String displayName;
    public String columnType = "TEXT";
    public boolean ignoreFilter = false;
    public boolean isFunction = false;
    public boolean isCustomFunction = false;
    public String functionName;
    public Map<Object, Object> filterValues = new LinkedHashMap<Object, Object>();
}

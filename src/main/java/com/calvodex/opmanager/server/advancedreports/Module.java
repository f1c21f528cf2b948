package com.calvodex.opmanager.server.advancedreports;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A report module (devices, interfaces, services, URLs, alerts): the base query over its base
 * table, the components whose columns can be added, and the groups the components are shown in.
 * The base query selects at least one column and contains "FROM basetable", before which picked
 * columns are put; moNameColumn names the column that holds the object's name.
 */
public class Module {

    public int id;
    public String displayName;
    public String baseQuery;
    public String basetable;
    public List<String> baseColumns = new ArrayList<String>();
    public String moNameColumn;
    public String defaultConditionColumn;
    public String defaultConditionValue;
    public String defaultConditionSQL;
    public Map<Integer, Component> componentData = new LinkedHashMap<Integer, Component>();
    /** Group name to its position and to its display key. */
    public Map<String, Integer> parentComponentSequence = new LinkedHashMap<String, Integer>();
    public Map<String, String> parentComponentSequenceKey = new LinkedHashMap<String, String>();
}

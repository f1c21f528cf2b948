package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A table (or query) of a report module whose columns can be picked. It is joined to the module's
 * base table with "join finalQuery ON sourceTable.referenceName condition basetable.referredName";
 * components of type ALL are columns of the base table itself and are not joined.
 */
public class Component {

    public Integer id;
    public String sourceTable;
    /**
     * What is joined instead of the table itself, such as a bracketed query named sourceTable or
     * the table joined with further tables; null to join the table.
     */
    public String query;
    public String componentType;
    public String componentTypeTranslationKey;
    public String parentComponentName;
    public String parentComponentKey;
    public String join = "INNER JOIN";
    public String referredName = "";
    public String referenceName = "";
    public String condition;
    public boolean isCustomPatch = false;
    public boolean onlyCentral = false;
    public Map<String, InventoryProperties> inventoryData = new LinkedHashMap<String, InventoryProperties>();

    /** What is joined for the component: its table, or its query. */
    public String finalQuery;
    /** True when the report needs nothing of the component: no column is picked and no filter uses it. */
    public boolean emptyColData = false;

    /** Prepares finalQuery and emptyColData for a report with these columns and filters. */
    public void fillFinalQuery(Set colNames, JSONObject filterData, Map filtersMap, String moduleId, ReportParams params) {
        boolean filtered = filterData != null && filterData.has(String.valueOf(id));
        emptyColData = (colNames == null || colNames.isEmpty()) && !filtered;
        finalQuery = query == null || query.trim().isEmpty() ? sourceTable : query;
    }
}

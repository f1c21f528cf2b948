/*
 * Serves table, count, chart and export requests through the data engine's report view actions,
 * using query text loaded once per view ID in the constructor. Each request first turns the
 * caller's criteria map into engine parameters via DECriteriaUtil. It then builds a DRQuery from
 * the stored search text, the group or graph text, and a table name that the criteria can
 * override. The builders reassign the query-string fields, so an instance carries state from one
 * call to the next.
 */
package com.calvodex.dsp.framework.objects.datatable.query.dataengine;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.dsp.framework.objects.datatable.querybuilder.de.DECriteriaUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DataEngineQuery implements DataTableQuery, Cloneable {

    private Long cvID = null;
    private String searchQuery = null;
    private String groupQury = null;
    private String graphQury = null;
    private String tableRepository = null;

    /**
     * Loads the stored query strings for this view ID; a key absent from the loaded map leaves its
     * field null.
     */
    public DataEngineQuery(Long cvID) {

        HashMap<String, Object> queryMap = DataEngineUtil.getDEQuery(cvID);
        this.cvID = cvID;
        if (queryMap != null) {
            if (queryMap.containsKey("DE_SEARCH_QUERY")) {
                searchQuery = (String) queryMap.get("DE_SEARCH_QUERY");
            }
            if (queryMap.containsKey("DE_GROUP_QUERY")) {
                groupQury = (String) queryMap.get("DE_GROUP_QUERY");
            }
            if (queryMap.containsKey("DE_GRAPH_QUERY")) {
                graphQury = (String) queryMap.get("DE_GRAPH_QUERY");
            }
            if (queryMap.containsKey("DE_REF_DATA_REPO")) {
                tableRepository = (String) queryMap.get("DE_REF_DATA_REPO");
            }
        }
    }

    /**
     * Field-by-field copy from Object.clone; the fields hold immutable Long and String values, so
     * reassigning them in the copy leaves the original unchanged.
     */
    @Override
    public DataEngineQuery clone() throws CloneNotSupportedException {
        DataEngineQuery clone = (DataEngineQuery) super.clone();
        return clone;
    }

    @Override
    public int getTableCount(HashMap<String, Object> criteriaMap) throws Exception {
        return DE.reportViewActions().getQueryResultCount(getDEParams(criteriaMap));
    }

    /**
     * Returns the engine's result map as is; getTableData reads the row list from its reportList
     * key.
     */
    @Override
    public HashMap<String, Object> getTableDataWithCount(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
        return DE.reportViewActions().getQueryResult(getDEParams(criteriaMap), columnsList);
    }

    @Override
    public ArrayList<HashMap<String, Object>> getTableData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
        HashMap<String, Object> resultData = DE.reportViewActions().getQueryResult(getDEParams(criteriaMap), columnsList);
        return (ArrayList<HashMap<String, Object>>) resultData.get("reportList");
    }

    @Override
    public ArrayList<HashMap<String, Object>> getChartData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
        HashMap<String, Object> chartData = DE.reportViewActions().getQueryResult(getGraphDEParams(criteriaMap), columnsList);
        return (ArrayList<HashMap<String, Object>>) chartData.get("reportList");
    }

    /**
     * Requires an export writer under the ExportInterface key, checked before any parameters are
     * built. The writer is attached to the view parameters so the engine's export can write rows
     * to it, and the engine's int result is returned.
     */
    @Override
    public int getExportData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
        DspExportInterface exportInterface = (DspExportInterface) criteriaMap.get("ExportInterface");
        if (exportInterface == null) {
            throw new Exception("Export interface not defined for export");
        }
        DEParams deParams = getDEParams(criteriaMap);

        deParams.viw.exportHandle = exportInterface;

        return DE.reportViewActions().export(deParams, columnsList);
    }

    /**
     * Builds engine parameters from the criteria, appends any non-empty search text to the stored
     * search query with AND, and lets DECriteriaUtil rewrite the group query before both go into
     * the DRQuery. Example: stored search 'a=1' with search text 'b=2' gives 'a=1 AND b=2'.
     */
    private DEParams getDEParams(HashMap<String, Object> criteriaMap) throws Exception {
        DEParams deParams = DECriteriaUtil.getDeParams(criteriaMap, cvID);

        if ((deParams.viw.query.search_text != null) && (deParams.viw.query.search_text.length() > 0)) {
            searchQuery += (" AND " + deParams.viw.query.search_text);
        }
        groupQury = DECriteriaUtil.processGroupQuery(groupQury, deParams, criteriaMap);
        DRQuery drQuery = DRQuery.build(searchQuery, groupQury, getTableName(criteriaMap));
        deParams.viw.query.obj = drQuery;
        return deParams;
    }

    /**
     * Same steps as getDEParams, except that processGraphQuery rewrites the graph query, which
     * then takes the group query's place in the DRQuery.
     */
    private DEParams getGraphDEParams(HashMap<String, Object> criteriaMap) throws Exception {
        DEParams deParams = DECriteriaUtil.getDeParams(criteriaMap, cvID);

        if ((deParams.viw.query.search_text != null) && (deParams.viw.query.search_text.length() > 0)) {
            searchQuery += (" AND " + deParams.viw.query.search_text);
        }
        graphQury = DECriteriaUtil.processGraphQuery(graphQury, deParams, criteriaMap);
        DRQuery drQuery = DRQuery.build(searchQuery, graphQury, getTableName(criteriaMap));
        deParams.viw.query.obj = drQuery;
        return deParams;
    }

    /**
     * Uses the first entry of TABLE_LIST when that key is present, otherwise the repository loaded
     * from the database; an empty list makes get(0) throw.
     */
    private String getTableName(HashMap<String, Object> criteriaMap) {
        String tableName = tableRepository;
        if (criteriaMap.containsKey("TABLE_LIST")) {
            ArrayList<String> tableList = (ArrayList<String>) criteriaMap.get("TABLE_LIST");
            tableName = tableList.get(0);
        }
        return tableName;
    }
}

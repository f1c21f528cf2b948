/*
 * Runs table, count, chart and export requests as SQL, using Query templates loaded for one view
 * ID. Each request pairs a main query with a union query. The union query is first expanded over
 * the TABLE_LIST tables, and its text goes into the criteria map under a UNION_ key, which the
 * main query reads while building or running its SQL. Exports go through a temporary CSV file that
 * is streamed into the caller's export writer and then deleted. The criteria map is changed in
 * place, so callers see the added union keys afterwards.
 */
package com.calvodex.dsp.framework.objects.datatable.query.sql;

import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.dsp.framework.objects.datatable.querybuilder.sql.Query;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlQuery implements DataTableQuery, Cloneable {

    /**
     * Main and union templates for the search, count and graph requests; each request needs both
     * members of its pair to be non-null, or it throws.
     */
    private Query sqlSerachQuery = null;
    private Query sqlCountQuery = null;
    private Query sqlGraphQuery = null;
    private Query unionSerachQuery = null;
    private Query unionCountQuery = null;
    private Query unionGraphQuery = null;
    private Long cvId = null;

    /**
     * An empty map is reported as an invalid view ID; getSqlQuery returns an empty map both when
     * no row exists and when the lookup fails.
     */
    public SqlQuery(Long cvID) throws Exception {

        HashMap<String, Query> queryHashMap = SqlQueryUtil.getSqlQuery(cvID);
        cvId = cvID;
        if (queryHashMap != null && !queryHashMap.isEmpty()) {
            if (queryHashMap.containsKey("SQL_STRING")) {
                sqlSerachQuery = queryHashMap.get("SQL_STRING");
            }
            if (queryHashMap.containsKey("COUNT_SQL_STRING")) {
                sqlCountQuery = queryHashMap.get("COUNT_SQL_STRING");
            }
            if (queryHashMap.containsKey("GRAPH_SQL_STRING")) {
                sqlGraphQuery = queryHashMap.get("GRAPH_SQL_STRING");
            }
            if (queryHashMap.containsKey("UNION_QUERY")) {
                unionSerachQuery = queryHashMap.get("UNION_QUERY");
            }
            if (queryHashMap.containsKey("UNION_COUNT_QUERY")) {
                unionCountQuery = queryHashMap.get("UNION_COUNT_QUERY");
            }
            if (queryHashMap.containsKey("UNION_GRAPH_QUERY")) {
                unionGraphQuery = queryHashMap.get("UNION_GRAPH_QUERY");
            }

        } else {
            throw new Exception("Invalid cvid " + cvID);
        }
    }

    /**
     * Each non-null Query template is cloned too, so the copy holds its own template objects
     * instead of sharing this instance's.
     */
    @Override
    public SqlQuery clone() throws CloneNotSupportedException {
        SqlQuery copy = (SqlQuery) super.clone();
        if (this.sqlSerachQuery != null) {
            copy.sqlSerachQuery = this.sqlSerachQuery.clone();
        }
        if (this.sqlCountQuery != null) {
            copy.sqlCountQuery = this.sqlCountQuery.clone();
        }
        if (this.sqlGraphQuery != null) {
            copy.sqlGraphQuery = this.sqlGraphQuery.clone();
        }
        if (this.unionSerachQuery != null) {
            copy.unionSerachQuery = this.unionSerachQuery.clone();
        }
        if (this.unionCountQuery != null) {
            copy.unionCountQuery = this.unionCountQuery.clone();
        }
        if (this.unionGraphQuery != null) {
            copy.unionGraphQuery = this.unionGraphQuery.clone();
        }
        return copy;
    }

    @Override
    public int getTableCount(HashMap<String, Object> criteriaMap) throws Exception {
        return getCount(criteriaMap);
    }

    /**
     * The column list is taken out of the map while counting and put back before rows are fetched,
     * so the count query is built without ${COLUMNS}; if the key was absent it comes back mapped
     * to null. Rows are fetched only when the count is above zero. A count of 0 yields an empty
     * reportList without running the search query.
     */
    @Override
    public HashMap<String, Object> getTableDataWithCount(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
        HashMap<String, Object> reportData = new HashMap<>();
        String columnNameList = (String) criteriaMap.remove("${COLUMNS}");
        reportData.put("TotalCount", this.getCount(criteriaMap));
        criteriaMap.put("${COLUMNS}", columnNameList);
        if ((int) reportData.get("TotalCount") > 0) {
            reportData.put("reportList", this.getReports(criteriaMap));
        } else {
            reportData.put("reportList", new ArrayList<HashMap<String, Object>>());
        }
        return reportData;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getTableData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
        return getReports(criteriaMap);
    }

    @Override
    public ArrayList<HashMap<String, Object>> getChartData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
        return getGraph(criteriaMap);
    }

    @Override
    public int getExportData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {

        int noOfRecord = 0;
        DspExportInterface exportInterface = (DspExportInterface) criteriaMap.get("ExportInterface");
        FileReader fileReader = null;
        CSVReader csvReader = null;
        // The temp name is built from the current milliseconds and this instance's hash code, then
        // suffixed with SERVER_NAME. Hyphens anywhere in the name become underscores, so server
        // 'app-1' adds '_app_1'.
        String fileName = "export_" + System.currentTimeMillis() + "_" + hashCode();
        try {
            String sql = getExportSQLString(criteriaMap);
            if (exportInterface == null) {
                throw new Exception("Export interface not defined for export");
            }
            if (criteriaMap.get("SERVER_NAME") != null) {
                fileName += ("_" + criteriaMap.get("SERVER_NAME"));
                fileName = fileName.replace("-", "_");
            }
            // copyToCsv returns the full path in the export folder, and that path is what the line
            // count, the reader and the final delete all use.
            fileName = SqlQueryUtil.copyToCsv(sql, fileName);
            // The writer is given the file's line count as its total before initWriter is called.
            exportInterface.setTotalCount(SqlQueryUtil.getTotalCount(fileName));
            exportInterface.initWriter();
            String[] lineVariables = null;
            File csvFileName = new File(fileName);
            // Rows are read only when the file resolves inside the server.dir directory; otherwise
            // nothing is read and 0 is returned.
            if (csvFileName.getCanonicalPath().startsWith(new File(System.getProperty("server.dir")).getCanonicalPath())) {
                fileReader = new FileReader(fileName);
                // Fields are separated by '^'. The method returns whatever the last addRows call
                // returned.
                csvReader = new CSVReader(fileReader, '^');
                while ((lineVariables = csvReader.readNext()) != null) {
                    noOfRecord = exportInterface.addRows(lineVariables);
                }
            }
        } finally {
            // Each cleanup step has its own try, so a failure closing the writer or reader still
            // lets the temp file be deleted.
            try {
                exportInterface.closeWriter();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (csvReader != null) {
                    csvReader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            SqlQueryUtil.deleteCSV(fileName);
        }
        return noOfRecord;
    }

    /**
     * The union query is expanded with a copy of the config whose ${COLUMNS} has had duplicates
     * removed. The main query then runs with the caller's own map, which now holds UNION_QUERY.
     */
    private ArrayList<HashMap<String, Object>> getReports(Map<String, Object> reportConfigMap) throws Exception {
        if (unionSerachQuery != null && sqlSerachQuery != null) {
            HashMap<String, Object> unionQueryCustomReportConfigMap = new HashMap<>();
            unionQueryCustomReportConfigMap.putAll(reportConfigMap);
            SqlQueryUtil.changeReportConfigMapForUnionQuery(unionQueryCustomReportConfigMap);
            reportConfigMap.put("UNION_QUERY", unionSerachQuery.formUnionQuery((List<String>) reportConfigMap.get("TABLE_LIST"), unionQueryCustomReportConfigMap));
            return sqlSerachQuery.execute(reportConfigMap);
        } else {
            throw new Exception("No Report query found for the cvid ->" + cvId);
        }
    }

    /**
     * Like getReports, but returns the SQL text without running it, and the union query sees the
     * caller's map without column de-duplication.
     */
    public String getSQLString(Map<String, Object> reportConfigMap) throws Exception {
        if (unionSerachQuery != null && sqlSerachQuery != null) {
            reportConfigMap.put("UNION_QUERY", unionSerachQuery.formUnionQuery((List<String>) reportConfigMap.get("TABLE_LIST"), reportConfigMap));
            return sqlSerachQuery.getQueryString(reportConfigMap);
        } else {
            throw new Exception("No Report query found for the cvid ->" + cvId);
        }
    }

    /**
     * Calls formExportCriteria on both templates before expanding them, then builds the SQL text
     * the way getReports does, without running it.
     */
    private String getExportSQLString(Map<String, Object> reportConfigMap) throws Exception {
        if (unionSerachQuery != null && sqlSerachQuery != null) {
            unionSerachQuery.formExportCriteria();
            sqlSerachQuery.formExportCriteria();
            HashMap<String, Object> unionQueryCustomReportConfigMap = new HashMap<>();
            unionQueryCustomReportConfigMap.putAll(reportConfigMap);
            SqlQueryUtil.changeReportConfigMapForUnionQuery(unionQueryCustomReportConfigMap);
            reportConfigMap.put("UNION_QUERY", unionSerachQuery.formUnionQuery((List<String>) reportConfigMap.get("TABLE_LIST"), unionQueryCustomReportConfigMap));
            return sqlSerachQuery.getQueryString(reportConfigMap);
        } else {
            throw new Exception("No Report query found for the cvid ->" + cvId);
        }
    }

    /**
     * The count and graph paths expand the union query with the caller's map directly, storing the
     * result under UNION_COUNT_QUERY or UNION_GRAPH_QUERY.
     */
    private int getCount(Map<String, Object> reportConfigMap) throws Exception {
        if (unionCountQuery != null && sqlCountQuery != null) {
            reportConfigMap.put("UNION_COUNT_QUERY", unionCountQuery.formUnionQuery((List<String>) reportConfigMap.get("TABLE_LIST"), reportConfigMap));
            return sqlCountQuery.getCount(reportConfigMap);
        } else {
            throw new Exception("No count query found for the cvid ->" + cvId);
        }
    }

    /**
     * Returns the graph rows from sqlGraphQuery once UNION_GRAPH_QUERY holds the expanded union
     * text.
     */
    private ArrayList<HashMap<String, Object>> getGraph(Map<String, Object> reportConfigMap) throws Exception {
        if (unionGraphQuery != null && sqlGraphQuery != null) {
            reportConfigMap.put("UNION_GRAPH_QUERY", unionGraphQuery.formUnionQuery((List<String>) reportConfigMap.get("TABLE_LIST"), reportConfigMap));
            return sqlGraphQuery.getGraph(reportConfigMap);
        } else {
            throw new Exception("No Graph query found for the cvid ->" + cvId);
        }
    }
}

/*
 * Loads SQL templates for a view ID from DSPSQLQuery and, when flagged, DSPUnionQuery. Its export
 * helpers write query results to a temp CSV under server.dir, count the file's lines and delete
 * it. String helpers split '^'-separated lines, remove substrings and drop duplicate column names
 * before union queries are formed.
 */
package com.calvodex.dsp.framework.objects.datatable.query.sql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.objects.datatable.querybuilder.sql.Query;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Internal Util for query related functionalities
 */
public class SqlQueryUtil {

    /**
     * Temp export folder under the server.dir property; the static block below creates it, with
     * any missing parents, when the class is first loaded.
     */
    private static final String EXPORT_TEMP_FOLDER = System.getProperty("server.dir") + File.separator + "pgsql" + File.separator + "data" + File.separator + "fap_export_temp";

    static {
        File file = new File(EXPORT_TEMP_FOLDER);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * To get query related information
     */
    protected static HashMap<String, Query> getSqlQuery(Long cvId) {
        // Only the first DSPSQLQuery row is used, and only non-null SQL columns become Query
        // entries. UNION_USED is unboxed to boolean, so it must be present. When it is true, the
        // row's QUERY_ID selects the DSPUnionQuery row that supplies the union templates. A
        // DataAccessException is printed and yields a partial or empty map.
        Criteria criteria = new Criteria(Column.getColumn("DSPSQLQuery", "CV_ID"), cvId, 0);
        HashMap<String, Query> queryMap = new HashMap<>();
        try {
            ArrayList<HashMap<String, Object>> cvIDSqlList = CommonDBUtils.getTableValues("DSPSQLQuery", criteria);
            if (cvIDSqlList != null && !cvIDSqlList.isEmpty()) {
                HashMap<String, Object> cvIdMap = cvIDSqlList.get(0);
                if (cvIdMap.get("SQL_STRING") != null) {
                    queryMap.put("SQL_STRING", new Query((String) cvIdMap.get("SQL_STRING")));
                }
                if (cvIdMap.get("COUNT_SQL_STRING") != null) {
                    queryMap.put("COUNT_SQL_STRING", new Query((String) cvIdMap.get("COUNT_SQL_STRING")));
                }
                if (cvIdMap.get("GRAPH_SQL_STRING") != null) {
                    queryMap.put("GRAPH_SQL_STRING", new Query((String) cvIdMap.get("GRAPH_SQL_STRING")));
                }
                if ((boolean) cvIdMap.get("UNION_USED")) {
                    criteria = new Criteria(Column.getColumn("DSPUnionQuery", "QUERY_ID"), cvIdMap.get("QUERY_ID"), 0);
                    ArrayList<HashMap<String, Object>> unionQueryList = CommonDBUtils.getTableValues("DSPUnionQuery", criteria);
                    if (unionQueryList != null && !unionQueryList.isEmpty()) {
                        HashMap<String, Object> unionMap = unionQueryList.get(0);
                        if (unionMap.get("UNION_QUERY") != null) {
                            queryMap.put("UNION_QUERY", new Query((String) unionMap.get("UNION_QUERY")));
                        }
                        if (unionMap.get("UNION_COUNT_QUERY") != null) {
                            queryMap.put("UNION_COUNT_QUERY", new Query((String) unionMap.get("UNION_COUNT_QUERY")));
                        }
                        if (unionMap.get("UNION_GRAPH_QUERY") != null) {
                            queryMap.put("UNION_GRAPH_QUERY", new Query((String) unionMap.get("UNION_GRAPH_QUERY")));
                        }
                    }
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return queryMap;
    }

    /**
     * A blank SQL string is replaced by a fixed query so the copy still has a statement to run.
     * The name is cleaned by formatString and placed in the export folder with a _temp.csv suffix,
     * and the full path is returned.
     */
    protected static String copyToCsv(String sql, String fileName) throws Exception {
        // To handle empty query
        if (sql.trim().equals("")) {
            sql = "select * from dspsystemparams where param_name = 'return_empty'";
        }
        fileName = EXPORT_TEMP_FOLDER + File.separator + formatString(fileName) + "_temp.csv";
        QueryUtil.copyDataToFile(sql, fileName, true, true);
        return fileName;
    }

    /**
     * Counts lines by skipping to the end and reading the line number, which counts line
     * terminators. Two lines each ending in a newline give 2, but if the last lacks its newline
     * the result is 1. Errors are printed and rethrown.
     */
    public static int getTotalCount(String fileName) throws Exception {

        int numberOfRecords = 0;
        try {
            LineNumberReader lnr = new LineNumberReader(new FileReader(new File(fileName)));
            lnr.skip(Long.MAX_VALUE);
            numberOfRecords = lnr.getLineNumber();
            lnr.close();
            return numberOfRecords;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Turns spaces and the characters : \ / * ? " | < > into underscores, so 'a b:c' becomes
     * 'a_b_c'.
     */
    private static String formatString(String unformattedString) throws Exception {
        String formattedString = unformattedString.replaceAll(" ", "_");
        return formattedString.replaceAll("[:\\\\/*?\\\"|<>]", "_");
    }

    /**
     * Deletes only when the canonical path starts with the server.dir value; any failure,
     * including that check, is printed rather than thrown.
     */
    protected static void deleteCSV(String fileName) throws Exception {
        try {
            File f = new File(fileName);
            if (!f.getCanonicalPath().startsWith(System.getProperty("server.dir"))) {
                throw new Exception("File seems Out of server directory");
            }
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on '^' only where an even number of double quotes follows, that is, outside quoted
     * text; the -1 limit keeps trailing empty fields. Example: a^"b^c"^ gives a, "b^c" and an
     * empty string.
     */
    protected static String[] splitLines(String line) {
        return line.split("\\^(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
    }

    /**
     * Removes every occurrence of each listed sequence, working through the array in order.
     */
    public static String removeCharSequence(String constructedSQL, String tobeRemovedCharSeq[]) {

        for (String string : tobeRemovedCharSeq) {
            constructedSQL = constructedSQL.replace(string, "");
        }
        return constructedSQL;
    }

    /**
     * Drops repeated names from the comma-separated ${COLUMNS} value, comparing case-insensitively
     * and keeping the first spelling, so 'id,Name,ID' becomes 'id,Name'. Names are not trimmed, so
     * 'id' and ' id' stay distinct. The map is changed in place and returned.
     */
    public static HashMap<String, Object> changeReportConfigMapForUnionQuery(HashMap<String, Object> reportConfigMap) {
        if (reportConfigMap.containsKey("${COLUMNS}")) {
            String columns = (String) reportConfigMap.get("${COLUMNS}");
            String[] columnList = columns.split(",");
            StringBuilder stringBuilder = new StringBuilder();
            Set<String> columnHashSet = new HashSet<>();
            for(String column: columnList){
                if(!columnHashSet.contains(column.toUpperCase())){
                    columnHashSet.add(column.toUpperCase());
                    stringBuilder.append(column).append(",");
                }
            }
            // split always returns at least one element, so at least one comma was appended, and
            // removing the last character drops that trailing comma.
            if(columnList.length > 0){
                stringBuilder.deleteCharAt(stringBuilder.length()-1);
            }
            reportConfigMap.put("${COLUMNS}",stringBuilder.toString().trim());
        }
        return reportConfigMap;
    }
}

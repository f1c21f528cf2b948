/*
 * Exports the rows of a UI table, acting both as the export's data and as its own row source. init
 * builds the table request handler from the export details, derives the exported columns from the
 * table's column definition, loads the adapter and lets subclasses select columns, sort and add
 * criteria on it. getNextList then pages through the adapter's rows and rebuilds each as an object
 * keyed by the columns' display keys, the keys getExportHeaders lists. With no adapter loaded, as
 * by default, the export has no rows.
 */
package com.calvodex.ads.fw.common.export.table;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export of a UI table: the export details are the table request. The exportable columns of the
 * table's structure are the columns of the export; the rows are read through the table adapter the
 * same hooks as the table's model build (load the request handler and adapter, select columns,
 * sort, add criteria).
 */
public abstract class ClientTableExportData extends ExportData implements ExportDataList {

    private static final Logger LOGGER = Logger.getLogger(ClientTableExportData.class.getName());

    /**
     * Rows per database page: 1200 rows come as batches of 500, 500 and 200, and the next empty
     * read ends the data.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * The exported columns: "TABLE_COLUMN" key of a row, and the column's display key.
     */
    protected List<Map.Entry<String, String>> structure = new ArrayList<Map.Entry<String, String>>();
    /**
     * Stays null unless loadAdapter is overridden; the hooks are then skipped and no rows are
     * read.
     */
    protected ClientTableDataAdapter tableDataAdapter = null;
    protected BaseClientTableRequestHandler tableRequestHandler = null;
    /**
     * Rows read so far.
     */
    protected int offset = 0;

    private JSONObject exportParams = new JSONObject();
    private boolean isFilled = false;
    /**
     * -1 means not set, so getTotalCount asks the adapter; 0 is a valid explicit count.
     */
    private long totalCount = -1;

    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        // The parent's init runs first; the date range, request handler and column structure
        // follow in that order, and the adapter is loaded last.
        super.init(exportId, exportDetails);
        setInterval();
        tableRequestHandler = loadRequestHandler(exportDetails, getLocale());
        structure = formatStructure(ClientTableStructureHandler.getColumnDefinition(tableRequestHandler.getTableIdentifier()));
        tableDataAdapter = loadAdapter(null, tableRequestHandler);
        // The column, sort and criteria hooks run only when an adapter was loaded, and receive
        // null for the client request handler.
        if (tableDataAdapter != null) {
            selectColumnsForTable(null, tableRequestHandler, tableDataAdapter);
            addSortColumnsForTable(null, tableRequestHandler, tableDataAdapter);
            addCriteriaForTable(null, tableRequestHandler, tableDataAdapter, new ResponseBuilder());
        }
    }

    /**
     * The time range of the export, from DATE (startTime and endTime).
     */
    public void setInterval() {
        // Each bound is set only when DATE carries its key; a missing key leaves that bound
        // untouched.
        if (getDateInfo().has("startTime")) {
            setStartTime(getDateInfo().optLong("startTime"));
        }
        if (getDateInfo().has("endTime")) {
            setEndTime(getDateInfo().optLong("endTime"));
        }
    }

    /**
     * The exportable columns (IS_EXPORTABLE, true when absent) of the column definition.
     */
    public List<Map.Entry<String, String>> formatStructure(JSONArray columnDefinition) throws JSONException {
        List<Map.Entry<String, String>> columns = new ArrayList<Map.Entry<String, String>>();
        // A null definition gives an empty structure, so every row exports as an empty object.
        for (int index = 0; columnDefinition != null && index < columnDefinition.length(); index++) {
            JSONObject column = columnDefinition.getJSONObject(index);
            if (column.optBoolean("IS_EXPORTABLE", true)) {
                // Example: COLUMN_TABLENAME Users and COLUMNNAME NAME give the key Users_NAME,
                // which getNextList reads from each result row.
                String key = column.optString("COLUMN_TABLENAME") + "_" + column.optString("COLUMNNAME");
                String name = column.optString("DISPLAY_KEY", column.optString("DISPLAY_NAME", column.optString("COLUMNNAME")));
                columns.add(new AbstractMap.SimpleEntry<String, String>(key, name));
            }
        }
        return columns;
    }

    /**
     * The exported columns in order; more than six columns are laid out bilinear.
     */
    @Override
    public JSONObject getExportHeaders() throws Exception {
        JSONObject headers = new JSONObject();
        for (int index = 0; index < structure.size(); index++) {
            // Keys are positions counted from 1 ("1", "2", ...); values are the display keys in
            // structure order.
            headers.put(String.valueOf(index + 1), structure.get(index).getValue());
        }
        // Seven or more columns give bilinear; six or fewer give linear.
        return new JSONObject().put("headers", headers).put("tableType", structure.size() > 6 ? "bilinear" : "linear");
    }

    public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        return new ClientTableDBRequestHandler(requestJSON, locale);
    }

    /**
     * The adapter the rows are read from; none by default.
     */
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
    }

    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
    }

    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
    }

    /**
     * The rows from the offset (counted from 0) on; a database adapter gives up to 500.
     */
    protected JSONArray getResultArray(int offset) {
        if (tableDataAdapter instanceof ClientTableDBDataAdapter) {
            // The page starts at offset + 1: the first call asks for 500 rows from 1, and after
            // 500 rows the next asks from 501.
            return ((ClientTableDBDataAdapter) tableDataAdapter).page(BATCH_SIZE, offset + 1);
        }
        // Any other adapter type, or none, gives null, which getNextList takes as the end of the
        // data.
        return null;
    }

    public int getOffset() {
        return offset;
    }

    public JSONArray customizeSearchResults(JSONArray resultJsonArray) {
        return resultJsonArray;
    }

    /**
     * The next rows, each keyed by the display keys of the exported columns ("-" for no value);
     * null once the rows are read.
     */
    @Override
    public JSONArray getNextList() throws Exception {
        if (isDataFillCompleted()) {
            return null;
        }
        JSONArray rows = getResultArray(offset);
        // A null or empty page sets the fill flag, so later calls return null without another
        // query.
        if (rows == null || rows.length() == 0) {
            setDataFillCompleted();
            return null;
        }
        offset += rows.length();
        // Customization runs after the offset moved by the raw count, so filtering rows here does
        // not shift the next page.
        rows = customizeSearchResults(rows);
        JSONArray exportRows = new JSONArray();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            JSONObject exportRow = new JSONObject();
            for (Map.Entry<String, String> column : structure) {
                // A column missing from the result row is exported as "-".
                exportRow.put(column.getValue(), row.optString(column.getKey(), "-"));
            }
            exportRows.put(exportRow);
        }
        return exportRows;
    }

    @Override
    public boolean isDataFillCompleted() {
        return isFilled;
    }

    @Override
    public void setDataFillCompleted() {
        isFilled = true;
    }

    @Override
    public long getTotalCount() {
        // A count set through setTotalCount, zero included, wins over the adapter's.
        if (totalCount >= 0) {
            return totalCount;
        }
        try {
            // Without an adapter the count is 0; an adapter failure is logged at FINE and also
            // counted as 0.
            return tableDataAdapter == null ? 0L : tableDataAdapter.getTotalCount();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Rows of the export could not be counted", e);
            return 0L;
        }
    }

    @Override
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public JSONObject getExportParams() {
        return exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    public Locale getLocale() {
        return getExportLocale();
    }

    public TimeZone getTimeZone() {
        return getExportTimeZone();
    }

    public String getDateFormat() {
        return getExportDateFormat();
    }
}

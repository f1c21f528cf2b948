/*
 * Builds a paged export over an index-backed client table. `getDataSource` reads the table's
 * `EXPORT_HANDLER_CLASS` property and reflectively creates that subclass. The constructor then
 * builds the exportable column list, creates the index adapter and runs the protected hooks in a
 * fixed order so subclasses can add criteria and sorting. `iterator()` pulls rows from the adapter
 * in blocks of up to 5000, capped by a configured maximum, and passes each block through
 * `customizeSearchResults` before returning it.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.export;

import com.adventnet.la.TimePack;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ela.server.common.client.adapters.ADSClientIndexTableDataAdapter;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;

import java.lang.reflect.Constructor;
import java.util.AbstractMap;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.OperationNotSupportedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that can be inherited to create specific table sources for different tables
 */
public class BaseIndexTableDataSource implements BaseTableDataSource {
    /**
     * Ordered pairs of column key ("table_column") to display name; only columns flagged
     * exportable are kept.
     */
    private List<Map.Entry<String, String>> structure = null;
    private ClientTableDBRequestHandler requestHandler = null;

    private ADSClientIndexTableDataAdapter emberTableAdapter = null;

    /**
     * Page size passed to the adapter on each `next()` call, so one exported block holds at most
     * this many rows.
     */
    private static final int ROW_BLOCK_LIMIT = 5000;
    /**
     * Static, so a value set through `setIndexType` by any instance is seen by every instance's
     * iterator.
     */
    private static int indexType = 2;

    /**
     * The subclass named by `EXPORT_HANDLER_CLASS` must have a public constructor taking a
     * `ClientTableDBRequestHandler`. Any reflective or constructor failure is printed and rethrown
     * as status code 7427, and a table with no such property is rejected as unsupported.
     */
    public static BaseIndexTableDataSource getDataSource(JSONObject requestJSON) throws BaseStatusCode, OperationNotSupportedException {
        ClientTableDBRequestHandler handler = new ClientTableDBRequestHandler(requestJSON, ResourceBundleMgr.getInstance().getServerLocale());
        JSONObject tableDetails = ClientTableStructureHandler.getTableProperties(handler.getTableIdentifier());
        String handlerClass = tableDetails.optString("EXPORT_HANDLER_CLASS", null);
        if (handlerClass != null) {
            try {
                Constructor<?> cons = Class.forName(handlerClass).getConstructor(ClientTableDBRequestHandler.class);
                return (BaseIndexTableDataSource) cons.newInstance(handler);
            } catch (Exception e) {
                e.printStackTrace();
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } else {
            throw new OperationNotSupportedException("Export operation not supported for table : "+ handler.getTableIdentifier().getUniqueId());
        }
    }

    /**
     * The hooks run inside this super constructor, before any subclass instance fields are
     * initialised, so overrides may rely only on the arguments and static state. The search
     * criteria must be set before `executeSearch` and before the first page is fetched.
     */
    public BaseIndexTableDataSource(ClientTableDBRequestHandler handler) throws BaseStatusCode, JSONException {
        this.requestHandler = handler;
        TableUniqueIdentifier tableIdentifier = requestHandler.getTableIdentifier();
        structure = formatStructure(ClientTableStructureHandler.getColumnDefinition(tableIdentifier));
        structure = setStructure(emberTableAdapter, requestHandler, structure);
        emberTableAdapter = new ADSClientIndexTableDataAdapter(tableIdentifier, ResourceBundleMgr.getInstance().getServerLocale(), (TimeZone)handler.getObject("TIME_ZONE"), 1L,
                handler.getOptString("dateFormat", DateFormatUtil.getDisplayDateformat()));
        initializeDataAdapters(emberTableAdapter, requestHandler);
        getDefaultCriteria(emberTableAdapter, requestHandler);
        getDefaultSortColumn(emberTableAdapter, requestHandler);
        executeSearch(emberTableAdapter, requestHandler);
    }

    /**
     * Writes the shared static field, not a per-instance value.
     */
    public void setIndexType(int indexType) {
        BaseIndexTableDataSource.indexType = indexType;
    }

    @Override
    public List<Map.Entry<String, String>> getStructure() {
        return this.structure;
    }

   /**
    * The returned iterator is stateful. Each `next()` fetches one block, refreshes the total from
    * the adapter and records the block's index range on the adapter.
    */
   @Override
    public TableRowExportIterator<JSONArray> iterator() {
        Boolean isScheduled = (Boolean) requestHandler.getOptObject("IS_SCHEDULED", false);
        Object maxCount = ProductConfigurationManager.getProductConfiguration("EC_pdfDirect");
        try {
            return new TableRowExportIterator<JSONArray>() {
                long countExported = 0;
                // The limit comes from product configuration and defaults to 20000. A non-numeric
                // value throws while the anonymous class is constructed, which the surrounding
                // catch turns into a null return.
                long maxAllowedCount = maxCount == null ? 20000L : Long.parseLong((String) maxCount);
                // Starts at the cap so the first `hasNext()` is true before any real total is
                // known.
                long totalCount = maxAllowedCount;

                @Override
                public boolean hasNext() {
                    return totalCount > countExported;
                }

                @Override
                public JSONArray next() {
                    // After a fetch, the total becomes the smaller of the adapter's count and the
                    // cap. For example, 12000 matches with a 20000 cap give blocks of 5000, 5000
                    // and 2000, after which 12000 exported is no longer below 12000.
                    JSONArray result = getResult(indexType);
                    try {
                        totalCount = emberTableAdapter.getTotalCount() > maxAllowedCount ? maxAllowedCount : emberTableAdapter.getTotalCount();
                    } catch (BaseStatusCode statusCode) {
                        statusCode.printStackTrace();
                    }
                    countExported += result.length();
                    // Stores the just-returned block's range on the adapter; for example, a first
                    // block of 5000 rows records start 0 and end 4999.
                    emberTableAdapter.setPreviousStartIndex((int) (countExported - result.length()));
                    emberTableAdapter.setPreviousEndIndex((int) (countExported - 1));
                    return  result;
                }

                @Override
                public long getCountExported() {
                    return countExported;
                }

                @Override
                public long getTotalCount() {
                    return totalCount;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Empty hooks that subclasses override; the constructor calls them in this order, after the
     * adapter exists.
     */
    protected void initializeDataAdapters(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {

    }

    /**
     * Receives each fetched block before it leaves the iterator; the base version returns it
     * unchanged.
     */
    protected JSONArray customizeSearchResults(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        return resultJsonArray;
    }

    protected void getDefaultSortColumn(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {}

    protected void getDefaultCriteria(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {}

    protected void executeSearch(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {}

    /**
     * Lets a subclass replace the exportable column list; the base version keeps what
     * `formatStructure` built.
     */
    protected List<Map.Entry<String, String>> setStructure(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler, List<Map.Entry<String, String>> structure) throws BaseStatusCode {
        return structure;
    }

    /**
     * When the request has a `DATE` object, `optLong` reads a missing `startTime` or `endTime` as
     * 0, so both bounds are always set. Without `DATE`, the pack carries only the default time
     * zone.
     */
    protected static TimePack getTimePack(ClientTableDBRequestHandler requestHandler) {
        JSONObject date = (JSONObject) requestHandler.getOptObject("DATE", null);
        Long startDate = null;
        Long endDate = null;
        if (date != null) {
            startDate = date.optLong("startTime");
            endDate = date.optLong("endTime");
        }
        if(startDate != null && endDate != null) {
            return new TimePack(DateFormatUtil.getCalendarDateString(new Date(startDate), TimeZone.getDefault()), DateFormatUtil.getCalendarDateString(new Date(endDate), TimeZone.getDefault()), TimeZone.getDefault());
        }
        return new TimePack(TimeZone.getDefault());
    }

    /**
     * Delegates paging to the adapter with the fixed block size.
     */
    private JSONArray getResultArray(int offset) throws BaseStatusCode, JSONException {
        return emberTableAdapter.page(ROW_BLOCK_LIMIT, offset);
    }

    /**
     * Any exception from fetching or customising a block is swallowed and yields null.
     */
    private JSONArray getResult(int offset) {
        try {
            JSONArray resultJsonArray = getResultArray(offset);
            resultJsonArray = customizeSearchResults(emberTableAdapter, requestHandler, resultJsonArray);
            return resultJsonArray;
        } catch (Exception exp) {

        }
        return null;
    }

    /**
     * Formats the Column structure based on the exportable status
     * @param arr
     * @return
     * @throws JSONException
     */
    protected static List<Map.Entry<String, String>> formatStructure(JSONArray arr) throws JSONException {
        // `getBoolean` throws `JSONException` when `IS_EXPORTABLE` is absent. For a column with
        // table "Alert" and column "SEVERITY", the key would be "Alert_SEVERITY".
        List<Map.Entry<String, String>> structure = new LinkedList<>();
        for(int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            if(obj.getBoolean("IS_EXPORTABLE")){
                structure.add(new AbstractMap.SimpleEntry(obj.optString("COLUMN_TABLENAME", null) + "_" + obj.optString("COLUMNNAME", null), obj.optString("DISPLAY_NAME", null)));
            }
        }
        return structure;
    }
}

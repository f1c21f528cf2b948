/*
 * Serves a paged, searchable table of gateway server log rows from DspWgServerLogs to a client
 * table request. selectColumnsForTable puts a select-all query on the DB data adapter.
 * addCriteriaForTable and addSortColumnsForTable refine that same query. loadResult reads the
 * query back, adds gateway and time-window filters, counts, pages and runs it, then turns each row
 * into a JSON object. Every step parses the same "request" JSON parameter on its own, and
 * loadResult depends on the adapter already holding the query set by selectColumnsForTable.
 */
package com.calvodex.dsp.casb.component.config.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.dsp.casb.component.config.ads_ui_table.AdsUiTableManager;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpGatewayServerLogsAdsUiTable extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Prefixed onto each output key in loadResult, so keys read like DspWgServerLogs_ALIAS; it is
     * not used as a table name in queries.
     */
    private static final String TABLE_NAME_PREFIX = "DspWgServerLogs_";

    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {
        // Selecting "*" with no table qualifier returns every column; loadResult later reads
        // ALIAS, LOGGED_TIME, STATUS_CODE and STATUS from the rows.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgServerLogs"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        try {
            // The request parameter holds the client's table state as JSON; if parsing fails, the
            // catch below logs it and the query keeps no search criteria or grouping.
            JSONObject jsonObject = new JSONObject(clientRequestHandler.getRequestParameter("request"));
            String searchValue = jsonObject.optString("SEARCH_VALUE", null);
            String searchBy = jsonObject.optString("SEARCHBY", null);
            // The search column comes straight from the client, so it is checked against the table
            // metadata first; an absent or unknown SEARCHBY skips the search instead of building a
            // criteria on a column that does not exist.
            if (searchValue != null && isTableColumn("DspWgServerLogs", searchBy)) {
                Criteria criteria = new Criteria(
                    Column.getColumn("DspWgServerLogs", searchBy),
                    searchValue,
                    12
                );
                ((ClientTableDBDataAdapter) clientTableDataAdapter).addCriteria(criteria);
            }
            // optBoolean gives false when the key is absent, so normal table loads keep ungrouped
            // rows; the grouping is set on the query that selectColumnsForTable placed on the
            // adapter.
            if (jsonObject.optBoolean("IS_AUTOCOMPLETE")) {
                SelectQuery selectQuery = ((ClientTableDBDataAdapter) clientTableDataAdapter).getSelectQuery();
                // Autocomplete lists each status only once
                GroupByColumn statusCol = new GroupByColumn(Column.getColumn("DspWgServerLogs","STATUS"),false);
                GroupByClause cauhsedetailsgroupBy = new GroupByClause(new ArrayList<GroupByColumn>(Arrays.asList(statusCol)));
                selectQuery.setGroupByClause(cauhsedetailsgroupBy);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    /**
     * Returns true only when the table's metadata exists and lists the column; a null column name
     * and any exception from the metadata lookup both give false.
     */
    private static boolean isTableColumn(String tableName, String columnName) {
        if (columnName == null) {
            return false;
        }
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            return tableDefinition != null && tableDefinition.getColumnNames().contains(columnName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
            return false;
        }
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {
        try {
            JSONObject jsonObject = new JSONObject(clientRequestHandler.getRequestParameter("request"));
            // When the client asked for a sort, the shared manager builds it with LOGGED_TIME
            // passed as this table's column; otherwise a single LOGGED_TIME sort column with the
            // flag false is added directly.
            if (jsonObject.has("SORTBY")) {
                AdsUiTableManager.addSortColumns(clientRequestHandler, clientTableDataAdapter, "DspWgServerLogs", "LOGGED_TIME");
            } else {
                SortColumn logTimeSortColumn = new SortColumn(Column.getColumn("DspWgServerLogs", "LOGGED_TIME"), false);
                if (logTimeSortColumn != null) {
                    ((ClientTableDBDataAdapter) clientTableDataAdapter).addSortColumn(logTimeSortColumn);
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    @Override
    public JSONArray loadResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        JSONArray gatewayServerLogs = new JSONArray();
        try {
            // Criteria added by addCriteriaForTable are read back here so the gateway and time
            // filters below are ANDed onto them instead of replacing them; criteria is null when
            // no search was applied.
            SelectQuery selectQuery = ((ClientTableDBDataAdapter) clientTableDataAdapter).getSelectQuery();
            Criteria criteria = selectQuery.getCriteria();
            JSONObject jsonObject = new JSONObject(clientRequestHandler.getRequestParameter("request"));
            JSONObject selectedGateway = jsonObject.optJSONObject("SELECTED_GATEWAY");

            // An empty SELECTED_GATEWAY object or a value of "all" means no gateway filter;
            // otherwise the value must parse as a long source id, e.g. {"value":"17"} restricts
            // rows to SOURCE_ID 17, and a non-numeric value makes getLong throw into the catch
            // below.
            if (selectedGateway.length() != 0 && !selectedGateway.optString("value").toString().equals("all")) {
                Long filterDataValue = selectedGateway.getLong("value");
                if(criteria == null){
                    criteria = new Criteria(Column.getColumn("DspWgServerLogs", "SOURCE_ID"), filterDataValue, 0);
                }
                else{
                    criteria = criteria.and(new Criteria(Column.getColumn("DspWgServerLogs", "SOURCE_ID"), filterDataValue, 0));
                }
            }

            // optLong returns 0 for missing or non-numeric keys, so the time window is applied
            // only when both bounds are present; a single bound adds no time filter at all.
            Long StartTime = jsonObject.optLong("START_TIME");
            Long EndTime = jsonObject.optLong("END_TIME");
            // Both branches add the same pair of LOGGED_TIME bounds; the null branch first starts
            // a fresh criteria from the lower bound, because and() needs an existing criteria to
            // extend.
            if(StartTime != 0 && EndTime != 0) {
                if(criteria == null) {
                    criteria = new Criteria(Column.getColumn("DspWgServerLogs", "LOGGED_TIME"), StartTime, 4);
                    criteria = criteria.and(Column.getColumn("DspWgServerLogs", "LOGGED_TIME"), EndTime, 6);
                }else {
                    criteria = criteria.and(Column.getColumn("DspWgServerLogs", "LOGGED_TIME"), StartTime, 4);
                    criteria = criteria.and(Column.getColumn("DspWgServerLogs", "LOGGED_TIME"), EndTime, 6);
                }
            }

            // The combined criteria is written back before counting, so the total count matches
            // the filtered rows.
            selectQuery.setCriteria(criteria);

            // The count runs before the Range is set, so it covers every matching row, not just
            // one page; it counts on UNIQUE_ID.
            long totalCount = DBUtilHandler.getTotalCount(selectQuery,"DspWgServerLogs", "UNIQUE_ID", true);
            responseBuilder.setTotalCount(totalCount);
            int offSet = baseClientTableRequestHandler.getOffset();
            int rowLimit = baseClientTableRequestHandler.getLimit();
            // Offset and limit come from the table request handler, e.g. offset 20 with limit 10
            // returns the third page of ten rows.
            Range range = new Range(offSet, rowLimit);
            selectQuery.setRange(range);

            LOGGER.log(Level.INFO, "Casb - CpGatewayServerLogsAdsUiTable - loadResult :: Formed Query: {0}", selectQuery);
            DataObject dataObject = DBUtils.getPersistence().get(selectQuery);

            // Rows are read in query order; ALIAS, STATUS_CODE and STATUS are converted with
            // toString, and LOGGED_TIME is formatted as a date string.
            Iterator wgServerLogsIterator = dataObject.getRows("DspWgServerLogs");
            while(wgServerLogsIterator.hasNext()) {
                JSONObject wgServerLog = new JSONObject();
                Row wgServerLogRow = (Row) wgServerLogsIterator.next();

                Long loggedTime = (Long) wgServerLogRow.get("LOGGED_TIME");
                wgServerLog.put(TABLE_NAME_PREFIX + "ALIAS", wgServerLogRow.get("ALIAS").toString());
                wgServerLog.put(TABLE_NAME_PREFIX + "LOGGED_TIME", CasbCommonUtils.convertToDateStr(loggedTime));
                wgServerLog.put(TABLE_NAME_PREFIX + "STATUS_CODE", wgServerLogRow.get("STATUS_CODE").toString());
                wgServerLog.put(TABLE_NAME_PREFIX + "STATUS", wgServerLogRow.get("STATUS").toString());
                gatewayServerLogs.put(wgServerLog);
            }
            responseBuilder.setResponse(gatewayServerLogs);
            // Autocomplete responses leave out the gateway server list for the dropdown, so only
            // full table loads carry GATEWAY_SERVERS.
            if (!jsonObject.optBoolean("IS_AUTOCOMPLETE")) {
                responseBuilder.addKeyPair("GATEWAY_SERVERS", WebGatewayManager.getServerListForServerLogsDropDown(selectedGateway));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), ex);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return gatewayServerLogs;
    }
}

/*
 * Serves a paged, searchable table of configured gateway servers from DspWgServerConfig, adding
 * live status and sync times from WebGatewayManager to each row. selectColumnsForTable places a
 * select-all query on the DB data adapter. addCriteriaForTable and addSortColumnsForTable add a
 * search and sort to it after checking the column names against table metadata. loadResult counts,
 * pages and runs the query, and postProcessResult then walks the result array and marks disabled
 * servers with a CSS class. Unlike the log table, a malformed request in the criteria and sort
 * steps is not caught here, so the JSONException reaches the caller.
 */
package com.calvodex.dsp.casb.component.config.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpGatewayServerStatusAdsUiTable extends ClientTableDBModel
{
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Prefixed onto each output key, e.g. DspWgServerConfig_ALIAS; postProcessResult relies on the
     * same prefix to find IS_ENABLED.
     */
    private static final String TABLE_NAME_PREFIX = "DspWgServerConfig_";
    /**
     * Used for metadata checks, column lookups and reading rows; some calls spell the same table
     * name out as a literal.
     */
    private static final String TABLE_NAME = "DspWgServerConfig";

    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {
        // loadResult reads SOURCE_ID, IS_ENABLED, ALIAS, SOURCE_NAME and PROXY_PORT from the rows
        // this select-all query returns.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgServerConfig"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode
    {
        // A malformed request parameter throws JSONException straight to the caller; it is not
        // logged here.
        JSONObject jsonObject = new JSONObject(clientRequestHandler.getRequestParameter("request"));
        String search_value = jsonObject.optString("SEARCH_VALUE", null);
        String search_by = jsonObject.optString("SEARCHBY", null);
        // SEARCHBY must name a real column of the table; otherwise the search value is ignored and
        // every row stays eligible.
        if (search_value != null && isTableColumn(TABLE_NAME, search_by)) {
            Criteria criteria = new Criteria(Column.getColumn(TABLE_NAME, search_by), search_value, 12);
            ((ClientTableDBDataAdapter) clientTableDataAdapter).addCriteria(criteria);
        }
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException
    {
        JSONObject jsonObject = new JSONObject(clientRequestHandler.getRequestParameter("request"));
        SortColumn sortColumn = null;
        // A SORTBY that names a real column sorts on it, with the flag true only when SORTTYPE is
        // "1"; jsonObject.get throws if SORTTYPE is missing. A missing or invalid SORTBY falls
        // back to ALIAS with the flag true.
        if (jsonObject.has("SORTBY") && isTableColumn(TABLE_NAME, jsonObject.getString("SORTBY"))) {
            sortColumn = new SortColumn(Column.getColumn(TABLE_NAME, jsonObject.getString("SORTBY")), "1".equals(jsonObject.get("SORTTYPE").toString()));
        } else {
            sortColumn = new SortColumn(Column.getColumn("DspWgServerConfig", "ALIAS"), true);
        }
        if (sortColumn != null) {
            ((ClientTableDBDataAdapter) clientTableDataAdapter).addSortColumn(sortColumn);
        }
    }

    /**
     * Checks the column against the table metadata; a null name, a missing definition or a lookup
     * exception all give false.
     */
    private static boolean isTableColumn(String tableName, String columnName) {
        if (columnName == null) {
            return false;
        }
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            return tableDefinition != null && tableDefinition.getColumnNames().contains(columnName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Casb :: isTableColumn", e);
            return false;
        }
    }

    private String getFormattedStatusMsg(String status) {
        return "<span class='text' data-toggle='tooltip' data-original-title='" + status + "' " +
               "data-placement='top' data-template='<div class=\"tooltip\" role=\"tooltip\" style=\"position: fixed;z-index:9999\">" +
               "<div class=\"tooltip-arrow\"></div><div id=\"icon-title\" class=\"tooltip-inner\" style=\"max-width:300px;word-break: break-all;\"></div>" +
               "</div>' >" + status + "</span>";
    }

    @Override
    public JSONArray loadResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter , ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        JSONArray serverList = new JSONArray();
        try {
            SelectQuery selectQuery = ((ClientTableDBDataAdapter) clientTableDataAdapter).getSelectQuery();
            // Counted on SOURCE_ID before the page range is applied, so the total covers every
            // matching server, not just the current page.
            long totalCount = DBUtilHandler.getTotalCount(selectQuery, "DspWgServerConfig", "SOURCE_ID", true);
            responseBuilder.setTotalCount(totalCount);
            int offSet = baseClientTableRequestHandler.getOffset();
            int rowLimit = baseClientTableRequestHandler.getLimit();
            // Offset and limit come from the request handler, e.g. offset 0 with limit 25 returns
            // the first 25 servers.
            Range range = new Range(offSet, rowLimit);
            selectQuery.setRange(range);
            LOGGER.log(Level.INFO, "Casb - GatewayServerStatus - loadResult : Formed Query : {0}", selectQuery);
            DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
            Iterator serverIterator = dataObject.getRows(TABLE_NAME);
            while(serverIterator.hasNext()) {
                JSONObject server = new JSONObject();
                Row serverRow = (Row) serverIterator.next();
                Long sourceID = (Long) serverRow.get("SOURCE_ID");
                // Each row's SOURCE_ID fetches a WebGateway object, whose config and sync status
                // supply STATUS, LAST_EVENT_TIME and LAST_SYNC_TIME; the other fields come
                // straight from the database row.
                WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);
                server.put(TABLE_NAME_PREFIX + "SOURCE_ID", sourceID.toString());
                // IS_ENABLED stays a Boolean rather than a string, because postProcessResult casts
                // it back to Boolean to choose the row styling.
                server.put(TABLE_NAME_PREFIX + "IS_ENABLED", (Boolean) serverRow.get("IS_ENABLED"));
                server.put(TABLE_NAME_PREFIX + "ALIAS", serverRow.get("ALIAS").toString());
                server.put(TABLE_NAME_PREFIX + "SERVERNAME", serverRow.get("SOURCE_NAME").toString());
                server.put(TABLE_NAME_PREFIX + "PORT", serverRow.get("PROXY_PORT").toString());
                Long adsStatusCodeFromDB = gatewayObj.config().statusLong();
                // STATUS holds HTML built by AdsUiTableManager from the gateway's status code, not
                // the raw code.
                server.put(TABLE_NAME_PREFIX + "STATUS", AdsUiTableManager.getStatusHtml(adsStatusCodeFromDB));
                server.put(TABLE_NAME_PREFIX + "LAST_EVENT_TIME", CasbCommonUtils.convertToDateStr(gatewayObj.syncStatus().dataRcvdTime()));
                server.put(TABLE_NAME_PREFIX + "LAST_SYNC_TIME", CasbCommonUtils.convertToDateStr(gatewayObj.syncStatus().lastsyncTime()));
                serverList.put(server);
            }
            responseBuilder.setResponse(serverList);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Casb :: loadResult", ex);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return serverList;
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler,
            ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJsonArray)
            throws BaseStatusCode, JSONException
    {
        try {
            // Only rows that carry the IS_ENABLED key are examined; rows whose flag is false get
            // CUSTOM_CLASSES set to "disabledRow", and enabled rows are left unchanged. The array
            // is modified in place and the same array is returned.
            if (resultJsonArray != null && resultJsonArray.length() > 0) {
                for (int i = 0; i < resultJsonArray.length(); i++) {
                    JSONObject currentObj = resultJsonArray.getJSONObject(i);
                    if (currentObj.has(TABLE_NAME_PREFIX + "IS_ENABLED")) {
                        Boolean is_enable = (Boolean) currentObj.get(TABLE_NAME_PREFIX + "IS_ENABLED");
                        if (!is_enable) {
                            currentObj.put("CUSTOM_CLASSES", "disabledRow");
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // A failure while tagging rows is only logged; the array is still returned, with the
            // rows that were tagged before the failure keeping their class.
            LOGGER.log(Level.SEVERE, "Exception occurred at postProcessResult: ", e);
        }
        return resultJsonArray;
    }

}

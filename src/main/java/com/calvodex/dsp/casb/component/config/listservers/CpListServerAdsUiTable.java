/*
 * Serves a paged, sortable list of web gateway servers from DspWgServerConfig, each as a JSON
 * object that carries HTML fragments. As with the other table models, selectColumnsForTable
 * creates the query on the data adapter, the criteria and sort hooks amend it through
 * AdsUiTableManager, and loadResult runs it. loadResult takes only SOURCE_ID from each row and
 * fills every other field from the WebGateway object for that id. Those fields include three
 * status codes: from the stored config, from the live sync state and from the instance
 * ImplSwitcher supplies. postProcessResult then marks disabled servers with a row CSS class.
 */
package com.calvodex.dsp.casb.component.config.listservers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class CpListServerAdsUiTable extends ClientTableDBModel {


    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Each JSON key is this prefix plus a field name, e.g. DspWgServerConfig_ALIAS.
     * postProcessResult reads IS_ENABLED back under the same prefix.
     */
    private static final String TABLE_NAME_PREFIX = "DspWgServerConfig_";


    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgServerConfig"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        AdsUiTableManager.addCriteria(requestHandler, tableDataAdapter);
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        AdsUiTableManager.addSortColumns(requestHandler, tableDataAdapter, "DspWgServerConfig", "ALIAS");
    }


    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler,
                                BaseClientTableRequestHandler tableRequestHandler,
                                ClientTableDataAdapter tableDataAdapter,
                                ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {

        JSONArray serverList = new JSONArray();

        try {
            SelectQuery selectQuery = ((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery();

            // Counted before setRange, so the total covers all matching servers. No IS_DELETED
            // filter is added here.
            long totalCount = DBUtilHandler.getTotalCount(selectQuery, "DspWgServerConfig", "SOURCE_ID", true);
            responseBuilder.setTotalCount(totalCount);
            selectQuery.setRange(new Range(tableRequestHandler.getOffset(), tableRequestHandler.getLimit()));
            LOGGER.log(Level.INFO, "Casb - ListServer - loadResult : Formed Query : {0}", selectQuery);

            // The requester's zone is set before any row is formatted and cleared in finally, so
            // it does not leak to the next request on a pooled thread.
            JSONObject request = new JSONObject(requestHandler.getRequestParameter("request"));
            CasbTechnicianTimeZone.setInThreadLocal(request.optString("TIME_ZONE"));
            DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
            Iterator<?> serverIterator = dataObject.getRows("DspWgServerConfig");

            while (serverIterator.hasNext()) {
                JSONObject server = new JSONObject();
                Row serverRow = (Row) serverIterator.next();
                // The cast needs SOURCE_ID to be held as a Long. Otherwise the request fails with
                // the error status.
                Long sourceID = (Long) serverRow.get("SOURCE_ID");

                // Every displayed value comes from this object, not from the row's other columns.
                // An exception for any one server aborts the whole page instead of skipping that
                // server.
                WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);

                server.put(TABLE_NAME_PREFIX + "SOURCE_ID", sourceID.toString());
                // Stored as a boolean, not a string, because postProcessResult casts this value to
                // Boolean.
                server.put(TABLE_NAME_PREFIX + "IS_ENABLED", gatewayObj.config().isEnabled());
                server.put(TABLE_NAME_PREFIX + "ALIAS", gatewayObj.config().alias());


                //Server Name
                String srcName = gatewayObj.config().sourceName();
                // Names over 20 characters are cut and given an ellipsis. A 25-character name
                // shows its first 20 characters plus "...", while the title tooltip keeps the full
                // name. A null source name throws.
                String trimmedSrcName = srcName.length() > 20 ? srcName.substring(0, 20) + "..." : srcName;
                // Escaping happens after trimming, so an entity such as "&amp;" is never cut in
                // half. The title value sits in single quotes, which escapeHtml also encodes.
                String formattedserverName= "<span title='" + escapeHtml(srcName) + "'>" + escapeHtml(trimmedSrcName) +"</span>";
                server.put(TABLE_NAME_PREFIX + "SERVERNAME", formattedserverName);
                server.put(TABLE_NAME_PREFIX + "PORT", gatewayObj.config().proxyPort().toString());

                //Health
                server.put(TABLE_NAME_PREFIX + "HEALTH", "<span class='text-to-link'>Manage</span>");

                // Three codes are rendered side by side through getStatusHtml: the stored status,
                // the one computed from live sync state, and the one from getAdsStatusCodeFromFw.
                Long adsStatusCodeFromDB = gatewayObj.config().statusLong();
                Long adsStatusCodeLive = gatewayObj.syncStatus().calculateStatusCode();
                // The instance ImplSwitcher returns must be an AdapterCpServerUtilsBase, or the
                // cast fails the request.
                Long adsStatusCodeFromHostsTable = ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).getAdsStatusCodeFromFw(gatewayObj);
                server.put(TABLE_NAME_PREFIX + "STATUS", AdsUiTableManager.getStatusHtml(adsStatusCodeFromDB));
                server.put(TABLE_NAME_PREFIX + "LIVE_STATUS", AdsUiTableManager.getStatusHtml(adsStatusCodeLive));
                server.put(TABLE_NAME_PREFIX + "HOSTDETAILS_STATUS", AdsUiTableManager.getStatusHtml(adsStatusCodeFromHostsTable));

                // Both sync times are formatted while the requester's time zone is still in the
                // thread local.
                server.put(TABLE_NAME_PREFIX + "LAST_EVENT_TIME", CasbCommonUtils.convertToDateStr(gatewayObj.syncStatus().dataRcvdTime()));
                server.put(TABLE_NAME_PREFIX + "LAST_SYNC_TIME", CasbCommonUtils.convertToDateStr(gatewayObj.syncStatus().lastsyncTime()));


                serverList.put(server);

            }
                // The response is set only after every server has converted. On failure nothing is
                // set here and the error status is thrown instead.
                responseBuilder.setResponse(serverList);
        }catch(Exception e) {
                LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
                throw BaseStatusCode.getBaseStatusCode(65535);
            }
            finally{
                CasbTechnicianTimeZone.clearFromThreadLocal();
            }
                return serverList;
            }

    /**
     * Marks each row whose IS_ENABLED is false by setting CUSTOM_CLASSES to disabledRow, changing
     * the objects in place and returning the same array. Rows without the key, and null or empty
     * input, pass through unchanged.
     */
    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException {
        try {
            if (resultJsonArray != null && resultJsonArray.length() > 0) {
                for (int i = 0; i < resultJsonArray.length(); i++) {
                    JSONObject currentObj = resultJsonArray.getJSONObject(i);
                    if (currentObj.has(TABLE_NAME_PREFIX+"IS_ENABLED")) {
                        // A value that is not a Boolean fails this cast. The error is only logged,
                        // so rows after it stay unmarked but the array is still returned.
                        Boolean is_enabled = (Boolean) currentObj.get(TABLE_NAME_PREFIX+"IS_ENABLED");
                        if (!is_enabled) {
                            currentObj.put("CUSTOM_CLASSES", "disabledRow");
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred at postProcessResult: ", e);
        }
        return resultJsonArray;
    }

    // Escapes text placed into the generated HTML markup
    private static String escapeHtml(String text) {
        // "&" must be replaced first. Otherwise the "&" in entities made by the later replacements
        // would be escaped again, turning "<" into "&amp;lt;". A null text throws.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}

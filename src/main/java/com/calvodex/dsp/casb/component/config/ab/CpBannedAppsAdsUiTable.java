/*
 * Serves the banned-services UI table from the CASBBannedServices database table. The framework
 * adapter carries one SelectQuery: selectColumnsForTable stores it, the criteria and sort hooks
 * add search and ordering to it through AdsUiTableManager, and loadResult reads it back, counts
 * all matches, applies paging and turns each row into a JSON object. Two static helpers turn ids
 * into service names, one by direct lookup and one by delegating to the authorized-apps table.
 */
package com.calvodex.dsp.casb.component.config.ab;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.dsp.casb.component.config.aa.CpAuthorizedAppsAdsUiTable;
import com.calvodex.dsp.casb.component.config.ads_ui_table.AdsUiTableManager;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpBannedAppsAdsUiTable extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final String TABLE_NAME_PREFIX = "CASBBannedServices_";

    /**
     * Stores a query over every column of CASBBannedServices on the adapter; loadResult fetches
     * this same query back, so it depends on this having run first.
     */
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CASBBannedServices"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
    }

    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        AdsUiTableManager.addCriteria(requestHandler, tableDataAdapter);
    }

    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        AdsUiTableManager.addSortColumns(requestHandler, tableDataAdapter, "CASBBannedServices", "SERVICE_NAME");
    }

    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        JSONArray abList = new JSONArray();
        try {
            SelectQuery selectQuery = ((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery();
            // The total is taken before the range is set, so it counts every matching row rather
            // than just the requested page.
            long totalCount = DBUtilHandler.getTotalCount(selectQuery, "CASBBannedServices", "UNIQUE_ID", true);
            responseBuilder.setTotalCount(totalCount);
            selectQuery.setRange(new Range(tableRequestHandler.getOffset(), tableRequestHandler.getLimit()));
            LOGGER.log(Level.INFO, "Casb - BannedApplications - loadResult :: Formed Query : {0}", new Object[]{selectQuery});
            DataObject dataObject = DBUtils.getPersistence().get(selectQuery);
            Iterator<?> abIterator = dataObject.getRows("CASBBannedServices");

            while (abIterator.hasNext()) {
                JSONObject ab = new JSONObject();
                Row abRow = (Row) abIterator.next();
                // Each key is the table name prefix plus the column, e.g.
                // CASBBannedServices_SERVICE_NAME; these three columns are read with toString, so
                // a null in any of them throws and ends up in the catch below.
                ab.put(TABLE_NAME_PREFIX + "UNIQUE_ID", abRow.get("UNIQUE_ID").toString());
                ab.put(TABLE_NAME_PREFIX + "SERVICE_NAME", abRow.get("SERVICE_NAME").toString());
                ab.put(TABLE_NAME_PREFIX + "SERVICE_IP", abRow.get("SERVICE_IP").toString());
                Object primaryCategory = abRow.get("PRIMARY_CATEGORY");
                // A stored category id is turned into display text by the AdapterThreatFeedsBase
                // implementation ImplSwitcher returns; a missing id shows as a dash.
                String category = (primaryCategory == null ? "-" : ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getStringForCategoryID(primaryCategory.toString()));
                ab.put(TABLE_NAME_PREFIX + "PRIMARY_CATEGORY", category);
                // Reputation is copied as text, with a dash when the column is null.
                String reputation = (abRow.get("REPUTATION") == null ? "-" : abRow.get("REPUTATION").toString());
                ab.put(TABLE_NAME_PREFIX + "REPUTATION", reputation);
                abList.put(ab);
            }
            // The same array is both set on the response builder and returned.
            responseBuilder.setResponse(abList);
        } catch (Exception e) {
            // Any failure, from the count, the fetch or a row, is logged and replaced by one
            // generic status code, so callers get that code rather than the original exception.
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return abList;
    }

    /**
     * Expects the request's text to be a JSON object whose list array holds service ids, and
     * returns a JSON array text of their SERVICE_NAME values in the same order, e.g. ids [7, 9]
     * give the name for 7 then the name for 9; each id costs its own query and a repeated id
     * repeats its name.
     */
    public static Object getDomainNamesForDomainIds(Object request) throws Exception {
        JSONObject requestObj = new JSONObject(request.toString());
        JSONArray list = (JSONArray) requestObj.get("list");
        JSONArray domainList = new JSONArray();

        for (int i = 0; i < list.length(); i++) {
            Criteria crit = new Criteria(Column.getColumn("CASBBannedServices", "UNIQUE_ID"), list.get(i), 0);
            DataObject dObj = DBUtils.getPersistence().get("CASBBannedServices", crit);
            // Only the first row of each result is read; exceptions from parsing or lookup reach
            // the caller, since this method declares throws Exception.
            Row row = dObj.getRow("CASBBannedServices");
            String domainName = row.get("SERVICE_NAME").toString();
            domainList.put(domainName);
        }
        return domainList.toString();
    }

    /**
     * Banned services resolve review ids exactly as the authorized-apps table does, by delegation.
     */
    public static Object getDomainNamesForReviewId(Object request) throws Exception {
        return CpAuthorizedAppsAdsUiTable.getDomainNamesForReviewId(request);
    }
}

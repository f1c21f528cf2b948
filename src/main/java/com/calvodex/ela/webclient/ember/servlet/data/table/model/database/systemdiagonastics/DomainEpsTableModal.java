/*
 * Serves domain rows with their log flow rate. The select query joins domain configuration to
 * DomainLogFlowRate on DOMAIN_ID and is set on the data adapter before the superclass runs. Rows
 * sort by domain name and may be limited by a comma-separated DOMAIN_ID parameter. After the
 * search, each row's OU filter is shortened to bare OU and CN names. After the response is built,
 * the IDs of domains whose flow status code is -1 are added as LIVE_LIST.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.systemdiagonastics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainEpsTableModal extends ClientTableDBModel {

    /**
     * The adapter must be a ClientTableDBDataAdapter or the cast fails. The query is set on it
     * before delegating, so the superclass finds it already in place.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "STATUS_MESSAGE"));

        selectQuery.addSelectColumn(Column.getColumn("DomainLogFlowRate", "DOMAIN_EPS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DomainLogFlowRate", "OU_FILTER"));
        selectQuery.addSelectColumn(Column.getColumn("DomainLogFlowRate", "STATUS_CODE"));
        selectQuery.addSelectColumn(Column.getColumn("DomainLogFlowRate", "EPS"));
        selectQuery.addSelectColumn(Column.getColumn("DomainLogFlowRate", "ESTIMATED_EPS"));
        // Both tables match on their DOMAIN_ID columns, and the DomainLogFlowRate columns selected
        // above come through this join.
        selectQuery.addJoin(new Join("ADSDomainConfiguration", "DomainLogFlowRate", new String[] {"DOMAIN_ID"}, new String[] {"DOMAIN_ID"}, 1));

        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {

        return new SortColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // A value such as "3,7" splits into the strings "3" and "7", which are matched with
        // comparator 8. Without the parameter, the superclass default applies.
        if(tableRequestHandler.containsParameter("DOMAIN_ID")){
            String selectedDomainIDs = tableRequestHandler.getString("DOMAIN_ID");
            return new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), selectedDomainIDs.split(","), 8);
        }
        return super.getDefaultCriteria(requestHandler, tableRequestHandler);
    }
    
    /**
     * Rewrites DomainLogFlowRate_OU_FILTER in each row object and collects the rows into a new
     * array. "OU=Sales,OU=East,DC=corp" keeps only its OU= and CN= parts, each cut after its first
     * '=', giving "Sales,East". If no part matches, the original string stays.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        JSONArray resultArray = new JSONArray();
        try {
            for(int i=0;i<resultJsonArray.length();i++){
                JSONObject tempObject = resultJsonArray.getJSONObject(i);
                String domainName = tempObject.optString("DomainLogFlowRate_OU_FILTER");
                if(domainName!=null && !domainName.isEmpty()){
                    String [] domainArray = domainName.split(",");
                    List<String> combinedDomainNames = new ArrayList<>();
                    for(String eachDomain : domainArray){
                        if(eachDomain.startsWith("OU=") || eachDomain.startsWith("CN=")){
                            combinedDomainNames.add(eachDomain.substring(eachDomain.indexOf("=")+1));
                        }
                    }
                    if(!combinedDomainNames.isEmpty()){
                        String resultOU = String.join(",",combinedDomainNames);
                        tempObject.put("DomainLogFlowRate_OU_FILTER", resultOU);
                    }
                }
                resultArray.put(tempObject);
            }
        }
        catch (Exception e){
            // On any exception the trace is printed and only the rows collected so far are
            // returned.
            e.printStackTrace();
        }
        return resultArray;
    }

    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        ArrayList<Long> liveList = new ArrayList<Long>();
        try {
            JSONObject responseJson = responseBuilder.getResponseJson();
            // A missing or null response array ends the method without adding LIVE_LIST.
            if(responseJson.isNull("response")) return;
            JSONArray rows = responseJson.getJSONArray("response");
            for(int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                // A missing status code reads as 0, so only rows with exactly -1 count as live.
                if(row.optLong("DomainLogFlowRate_STATUS_CODE", 0l) == -1l) {
                    liveList.add(row.getLong("ADSDomainConfiguration_DOMAIN_ID"));
                }
            }
            responseBuilder.addKeyPair("LIVE_LIST", liveList);
        } catch (Exception e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}

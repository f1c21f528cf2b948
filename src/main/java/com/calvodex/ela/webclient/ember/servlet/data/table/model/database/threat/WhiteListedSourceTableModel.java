/*
 * Lists whitelisted sources from a query rooted at WhiteListedSources, sorted on WHITELISTED_TIME.
 * Before the query runs, finalizeSelectQuery reads the SEARCH_DATA entries of the JSON request
 * parameter and ANDs one criteria per non-empty entry onto the adapter.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.threat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.data.WhitelistDataHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteListedSourceTableModel extends BaseClientDBTableModel {
    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler,EmberTableRequestHandler requestHandler){
            return new SortColumn(Column.getColumn("WhiteListedSources", "WHITELISTED_TIME"), false);
    }

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WhiteListedSources"));
        return selectQuery;
    }

    @Override
    protected void finalizeSelectQuery(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder)    {
        try{
            JSONObject request = new JSONObject(elarequestHandler.getRequestParameter("request"));
            JSONObject filters = request.optJSONObject("SEARCH");
            // Without a SEARCH object no criteria is added. With one, finalCriteria is added even
            // if every entry was skipped and it stayed null.
            if(filters != null){
                JSONArray filter = filters.optJSONArray("SEARCH_DATA");
                Criteria finalCriteria = null;
                for (int i=0;i<filter.length();i++){
                    JSONObject singleCriteria = (JSONObject)filter.get(i);
                    // Entries whose VALUE is empty or "-1" are skipped and add no condition.
                    if(!singleCriteria.optString("VALUE",null).equals("") && !singleCriteria.optString("VALUE",null).equals("-1")){
                        String value = (String)singleCriteria.get("VALUE");
                        // The entry ID names a column, and the WhiteListedSources_ prefix is
                        // stripped, so "WhiteListedSources_X" targets column X.
                        String column = ((String)singleCriteria.get("ID")).replace("WhiteListedSources_","");
                        if(column.equalsIgnoreCase("WHITELISTED_SOURCE_TYPE")){
                            // For the source type, VALUE is an ordinal: "2" selects
                            // ThreatFeedType.values()[2], and the criteria compares against that
                            // constant's string form.
                            ThreatFeedType valueType = ThreatFeedType.values()[Integer.parseInt(value)];
                            value = valueType.toString();
                        }
                        Criteria criteria;
                        // AaaLogin_NAME has no prefix to strip and maps to the NAME column of
                        // AaaLogin instead of WhiteListedSources. Every criteria here uses
                        // comparator 12.
                        if(column.equalsIgnoreCase("AaaLogin_NAME")){
                            criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), value, 12);
                        }else{
                            criteria = new Criteria(Column.getColumn("WhiteListedSources", column), value, 12);
                        }
                        // Conditions are ANDed in array order.
                        if(finalCriteria != null){
                            finalCriteria = finalCriteria.and(criteria);
                        }else{
                            finalCriteria = criteria;
                        }

                    }
                }

                emberTableAdapter.addCriteria(finalCriteria);
            }
        }catch (JSONException e){
            // A malformed request is logged through WhitelistDataHandler's logger, and no criteria
            // is added.
            WhitelistDataHandler.LOGGER.log(Level.SEVERE,e.toString());
        }
    }
}

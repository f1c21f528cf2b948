/*
 * Builds the data table for SysLogListenerPorts rows. The base model asks this class for a default
 * filter, which keeps only rows whose APPLICATION_PROTOCOL criterion names SYSLOG, and for a
 * default sort on ID. It also supplies a hook that adds a disabledRow flag to each returned result
 * row.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortconfigurationEmberTableModel extends BaseClientDBTableModel {
    
    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler,
            EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("SysLogListenerPorts", "ID"), true);
    }

    /**
     * optBoolean reads a missing SysLogListenerPorts_ENABLED as false, so such a row gets
     * disabledRow true. A row with ENABLED true gets disabledRow false.
     */
    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            if (resultJsonArray != null) {
                for (int j = 0; j < resultJsonArray.length(); j++) {
                    JSONObject curr = resultJsonArray.getJSONObject(j);
                    curr.put("disabledRow",!curr.optBoolean("SysLogListenerPorts_ENABLED")); 
                }
            }
        } catch (Exception e) {
            // A failure is only printed. The same array is still returned, possibly with only some
            // rows already flagged.
            e.printStackTrace();
        }
        return resultJsonArray;
    }
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new Criteria(Column.getColumn("SysLogListenerPorts", "APPLICATION_PROTOCOL"), "SYSLOG", 0);
    }
}

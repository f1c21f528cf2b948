/*
 * Table model for SysLogListenerPorts rows whose APPLICATION_PROTOCOL criterion names SNMP, with
 * SysLogListenerPortsCollectorMapping joined on ID. It overrides the base select query, the
 * default criteria and the default sort. Before the result goes back, it post-processes each row
 * to add a credential count and a disabledRow flag.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNMPEmberTableModel extends BaseClientDBTableModel {

    private static final Logger LOGGER = Logger.getLogger(SNMPEmberTableModel.class.getName());

    /**
     * Builds the query from SysLogListenerPorts with the mapping table joined on matching ID
     * columns. No select columns are added here.
     */
    @Override
    public SelectQuery getDefaultSelectQuery() {
         SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysLogListenerPorts"));

        //Adding join for SysLogListenerPortsCollectorMapping table in query
        selectQuery.addJoin(new Join("SysLogListenerPorts", "SysLogListenerPortsCollectorMapping",
                new String[] { "ID" }, new String[] { "ID" }, 1));

        return selectQuery;
    } 

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler,
            EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("SysLogListenerPorts", "ID"), true);
    }

     @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            if (resultJsonArray != null) {
                for (int j = 0; j < resultJsonArray.length(); j++) {
                    JSONObject curr = resultJsonArray.getJSONObject(j);
                    curr.optLong("SysLogListenerPorts_ID");
                    // The count runs over ADSAuthCredentials under a criterion on
                    // AUTH_CREDENTIAL_NAME and uses no value from curr. So every row receives the
                    // same CREDENTIALS_COUNT, and one count query runs per row.
                    long actuallySavedCredentialCount = DBUtil.getCount("ADSAuthCredentials", new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_NAME"),null,1));
                    curr.put("CREDENTIALS_COUNT",actuallySavedCredentialCount); 
                    // optBoolean yields false when ENABLED is absent, so such rows are marked
                    // disabled.
                    curr.put("disabledRow",!curr.optBoolean("SysLogListenerPorts_ENABLED")); 
                }
            }
        } catch (Exception e) {
            // A failure on any row, including the count query, stops the loop. It is logged, and
            // the array is returned with only the earlier rows changed.
            LOGGER.log(Level.SEVERE, "Error while customizing search results", e);
        }
        return resultJsonArray;
    }
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new Criteria(Column.getColumn("SysLogListenerPorts", "APPLICATION_PROTOCOL"), "SNMP", 0);
    }
}

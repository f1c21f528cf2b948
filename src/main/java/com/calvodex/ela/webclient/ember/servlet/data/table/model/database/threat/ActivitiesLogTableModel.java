/*
 * Supplies default filtering and ordering for the threat activities table. Rows are limited to the
 * one server named by SELECTED_SERVER and sorted on FEED_TIME with the flag false, where the
 * name-sorted tables pass true.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.threat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * model for ActivitiesLog table
 */
public class ActivitiesLogTableModel extends BaseClientDBTableModel {

    /**
     * Returns null, meaning no server filter, when SELECTED_SERVER is absent, equals -1, or cannot
     * be read as a long. A read failure is logged rather than thrown.
     */
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elaRequestHandler, EmberTableRequestHandler requestHandler) {
        Criteria criteria =  null;
        Long selectedServer;
        if(requestHandler.containsParameter("SELECTED_SERVER")) {
            try {
                selectedServer = requestHandler.getLong("SELECTED_SERVER");
                //-1 is ALL Servers
                if (selectedServer == -1) {
                    return null;
                }
                // Comparator 0 against the single server ID.
                criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), selectedServer, 0);
            }
            catch (BaseStatusCode baseStatusCode) {
                Logger.getLogger(ActivitiesLogTableModel.class.getName()).log(Level.SEVERE,"Invalid Parameters:", baseStatusCode);
            }
        }
        return criteria;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler,EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ThreatActivities","FEED_TIME"),false);
    }
}

/*
 * Lists the tables of one SQL Server database for a web table, searched and sorted by table name
 * in ascending order. GROUP_ID picks the database, and FILTER_TYPE can narrow rows to enabled or
 * disabled tables. Unlike the database list, results get no disabledRow flag, since no result
 * customization is done here.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.sqlserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class SQLServerTablesTableModel extends BaseClientDBTableModel {
    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("SQLServerTables", "TABLE_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("SQLServerTables", "TABLE_NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // GROUP_ID holds a database id here and is matched against DATABASE_ID.
        long databaseid = requestHandler.getLong("GROUP_ID");
        Criteria crit = new Criteria(Column.getColumn("SQLServerTables", "DATABASE_ID"), databaseid, QueryConstants.EQUAL);

        // The match ignores case. "ENABLED" adds IS_ENABLED = true, "DISABLED" adds IS_ENABLED =
        // false, and any other value returns the database filter alone.
        if (requestHandler.getString("FILTER_TYPE").equalsIgnoreCase("ENABLED")) {
            return crit.and(getEnabledCriteria());
        } else if (requestHandler.getString("FILTER_TYPE").equalsIgnoreCase("DISABLED")) {
            return crit.and(getDisabledCriteria());
        }
        return crit;
    }
    /**
     * Each helper builds a new Criteria per call, and crit.and combines it with the database
     * criterion, so both conditions must hold.
     */
    private Criteria getEnabledCriteria() {
        return new Criteria(Column.getColumn("SQLServerTables", "IS_ENABLED"), true, QueryConstants.EQUAL);
    }

    private Criteria getDisabledCriteria() {
        return new Criteria(Column.getColumn("SQLServerTables", "IS_ENABLED"), false, QueryConstants.EQUAL);
    }
}

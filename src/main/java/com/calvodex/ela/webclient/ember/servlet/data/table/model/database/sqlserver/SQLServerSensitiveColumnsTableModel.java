/*
 * Lists the rows of SQLServerColumns for a web table, searched and sorted by column name in
 * ascending order. The request handler builds the row filter from the GROUP_ID parameter against
 * SQLServerColumns.SERVER_ID.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.sqlserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class SQLServerSensitiveColumnsTableModel extends BaseClientDBTableModel {

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("SQLServerColumns", "COLUMN_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("SQLServerColumns", "COLUMN_NAME"),true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // getSQLCustomCriteria turns the request's GROUP_ID into a criterion on SERVER_ID, so
        // GROUP_ID carries a server id here, as it does in the database list.
        return requestHandler.getSQLCustomCriteria("GROUP_ID","SQLServerColumns","SERVER_ID",false);
    }
}

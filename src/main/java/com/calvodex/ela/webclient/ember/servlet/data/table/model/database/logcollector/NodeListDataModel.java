/*
 * Base for log-collector node tables that makes the node display name both the search column and
 * the default sort column; LogCollectorDataModel inherits both, and its query joins
 * ELANetworkNodeInfo so the column is present.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.logcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class NodeListDataModel extends BaseClientDBTableModel
{
    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        return Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME");
    }
 
    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        // Default sort is on the display name, with the SortColumn flag set to true.
        return new SortColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"), true);
    }
}

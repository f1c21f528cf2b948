/*
 * Sets the default search and sort column for node-based tables to the ELANetworkNodeInfo
 * DISPLAYNAME column. LCDataModel inherits both defaults, so its query must include that table.
 */
package com.calvodex.itsf.common.settings.agentadministration.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

public class NodeListDataModel extends ClientTableDBModel {

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        return Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // Sorting uses the same display-name column as searching, with the flag set to true.
        return new SortColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"),true);
    }
}

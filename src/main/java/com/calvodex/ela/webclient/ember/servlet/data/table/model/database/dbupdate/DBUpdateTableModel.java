/*
 * Lists the configuration files linked to one module, in a table that is searched and sorted by
 * file URL. The query joins ConfFile through ConfFileToModule to Module but selects only FILEID
 * and URL. The criteria match Module.MODULE_ID against the MODULE_ID value read from the table
 * request. Search results pass through unchanged.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.dbupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import org.json.JSONArray;

public class DBUpdateTableModel extends ClientTableDBModel {
    @Override
    public SelectQuery getDefaultSelectQuery() {

        // SELECT SQL
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfFile"));
        // These joins exist so the criteria can reach Module.MODULE_ID. No Module or mapping
        // columns are selected.
        selectQuery.addJoin(new Join("ConfFile", "ConfFileToModule", new String[] {"FILEID"}, new String[] {"FILEID"}, 1));
        selectQuery.addJoin(new Join("ConfFileToModule", "Module", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
        selectQuery.addSelectColumn(Column.getColumn("ConfFile", "URL"));

        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        Criteria crteria = null;
        try {
            // MODULE_ID is read from the request handler as a string and compared with EQUAL.
            crteria = new Criteria(Column.getColumn("Module", "MODULE_ID"), requestHandler.getString("MODULE_ID"), QueryConstants.EQUAL);
        } catch (Exception e) {
            // If reading MODULE_ID fails, the stack trace is printed and null is returned, so no
            // module filter is built here.
            e.printStackTrace();
        }
        return crteria;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // No post-processing is done, and rows come back exactly as queried.
        return resultJsonArray;
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Search and default sort both use ConfFile.URL, matching the only text column selected.
        return Column.getColumn("ConfFile", "URL");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Sorts by URL with the true flag when the request gives no other sort.
        return new SortColumn(Column.getColumn("ConfFile", "URL"), true);
    }
}

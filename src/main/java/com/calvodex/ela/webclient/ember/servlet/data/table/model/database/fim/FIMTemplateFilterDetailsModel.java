/*
 * Builds the query for a table of FIM_TemplateExclude rows, selecting LOC_ID and EXCL_LOC, and
 * limits it to rows whose LOC_ID matches the EXCL_ID request parameter. The select query and the
 * criteria come from two separate overrides.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.fim;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class FIMTemplateFilterDetailsModel extends BaseClientDBTableModel {

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // EXCL_ID is compared with LOC_ID. When the parameter is absent, templId is null and the
        // criterion is still built with that null value.
        Object templId = requestHandler.getOptObject("EXCL_ID",null);
        Criteria criteria = new Criteria(Column.getColumn("FIM_TemplateExclude","LOC_ID"), templId, 0);
        return criteria;
    }

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FIM_TemplateExclude"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateExclude","LOC_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateExclude","EXCL_LOC"));
        return selectQuery;
    }
}

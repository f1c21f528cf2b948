/*
 * Supplies the default search column, sort column and filter for a table of servers. Searching and
 * sorting both use Hosts.HOST_NAME, so what the user searches on is also the order shown. The
 * filter excludes rows whose format description is exactly "MSSQL Audit Logs", leaving every other
 * format. None of the overrides read their handler arguments.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.otherservers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class OtherServersTableModel extends BaseClientDBTableModel {
    @Override
    protected Column getDefaultSearchColumn(final ClientRequestHandler elarequestHandler,
                                            final EmberTableRequestHandler requestHandler) {
        return Column.getColumn("Hosts", "HOST_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(final ClientRequestHandler elarequestHandler,
                                              final EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("Hosts", "HOST_NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(final ClientRequestHandler elarequestHandler,
                                          final EmberTableRequestHandler requestHandler) throws BaseStatusCode {
    	// The filter names FormatDetails.FORMATDESC, so the table's query must include
    	// FormatDetails for it to apply; a row whose description differs in any character, such as
    	// case, is kept.
    	Criteria crit =  new Criteria(new Column("FormatDetails", "FORMATDESC"),"MSSQL Audit Logs",QueryConstants.NOT_EQUAL) ;
    	return crit;
    }
}

/*
 * Supplies the default filter and sort order for an exported table of ADSIMExecution rows.
 * getDefaultCriteria limits rows to one template and a MODIFIED_TIME window taken from the
 * request, and can also narrow them by status. getDefaultSortColumn orders the rows by
 * EXECUTION_ID.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.export.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.export.BaseDBTableDataSource;

import org.json.JSONException;

public class ElaIncidentWFDataSource extends BaseDBTableDataSource {
    public ElaIncidentWFDataSource(EmberTableRequestHandler dataSourceRequestHandler) throws BaseStatusCode, JSONException {
        super(dataSourceRequestHandler);
    }

    @Override
    protected Criteria getDefaultCriteria(ClinetDBTableDataAdapter emberTableAdapter, EmberTableRequestHandler emberDataRequestHandler) throws BaseStatusCode {
        // The template match and both MODIFIED_TIME bounds are always ANDed together. The numeric
        // third argument picks the comparison, and startDate and endDate use different codes so
        // each bounds the window from its own side.
        Criteria crit = new Criteria(
                Column.getColumn("ADSIMExecution","TEMPLATE_ID"), emberDataRequestHandler.getLong("templateId"), 0);
        crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"), emberDataRequestHandler.getLong("startDate"), 5));
        crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"), emberDataRequestHandler.getLong("endDate"), 7));
        // A filter of -1 leaves status unrestricted. Any other value, e.g. 2, adds a STATUS
        // criterion built with the same comparison code as the template match.
        int filter = emberDataRequestHandler.getInt("filter");
        if (filter != -1) {
            crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "STATUS"), filter, 0));
        }
        return crit;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClinetDBTableDataAdapter emberTableAdapter, EmberTableRequestHandler dataSourceRequestHandler) throws BaseStatusCode {
        // The adapter and request are ignored here, so every export from this source sorts on
        // EXECUTION_ID with the flag false.
        return new SortColumn(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), false);
    }
}

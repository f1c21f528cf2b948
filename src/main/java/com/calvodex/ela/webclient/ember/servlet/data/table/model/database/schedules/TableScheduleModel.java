/*
 * Serves the correlation schedule table through the Ember table framework. It hands result rows to
 * CorrCustomDataHandler for reshaping, narrows rows by optional UNIQUE_ID and rule TYPE
 * parameters, and sorts and searches by schedule display name. No per-user term is added to the
 * filter.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.schedules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONArray;

public class TableScheduleModel extends BaseClientDBTableModel{
    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // The handler's array is returned as is, and any BaseStatusCode it throws propagates
        // unchanged.
        return CorrCustomDataHandler.customizeScheduleTableResults(resultJsonArray);
    }
    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // Without UNIQUE_ID or TYPE the result stays null. With both, for example UNIQUE_ID u and
        // TYPE 2, the result is REQ_UNIQUE_ID = u AND CorrRuleInfo.TYPE = 2.
        Criteria criteria = null;
        try {
            if (requestHandler.containsParameter("UNIQUE_ID")) {
                criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "REQ_UNIQUE_ID"), requestHandler.getOptObject("UNIQUE_ID", null), 0);
            }

            if (requestHandler.containsParameter("TYPE")) {
                Integer ruleType = requestHandler.getInt("TYPE");
                Criteria ruleSelectionCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), ruleType, 0);
                if (criteria != null) {
                    criteria = criteria.and(ruleSelectionCriteria);
                } else {
                    criteria = ruleSelectionCriteria;
                }
			}

        } catch (Exception exp) {
            // If TYPE cannot be read as an integer, the exception is printed and the UNIQUE_ID
            // criterion built before it, or null, is returned.
            exp.printStackTrace();
        }
        return criteria;
    }
    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // Sorting and searching both use SCHEDULE_DISPLAY_NAME of ExportScheduleConfigurations, sorted
        // ascending.
        return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
    }
}

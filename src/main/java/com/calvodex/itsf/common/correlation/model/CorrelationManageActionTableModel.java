/*
 * Table model for the correlation action management table. selectColumnsForTable sets a query over
 * CorrActionInfo, which defaults to rows matching the IS_SYSTEMGENERATED criteria, sorted and
 * searched by DISPLAY_NAME. After the rows are fetched, postAction adds to each row how many
 * distinct rules use the action and whether it may be deleted, reading CorrConfiguredActions once
 * for the whole page.
 */
package com.calvodex.itsf.common.correlation.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationManageActionTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(CorrelationManageActionTableModel.class.getName());

    /**
     * ACTION_ID is selected under the alias CORR_ACTION_ID. The adapter is cast to
     * ClientTableDBDataAdapter, so any other adapter type throws ClassCastException before the
     * base model runs.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID", "CORR_ACTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }


    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return new SortColumn(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"), true);
    }

    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("CorrActionInfo", "DISPLAY_NAME");
    }

    /**
     * Filters on IS_SYSTEMGENERATED compared with false using comparator code 0.
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return new Criteria(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"), false, 0);
    }

    /**
     * Edits the response rows in place; runs only when the response has a response array whose
     * first element is non-null, so an empty array is skipped.
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableHandler, ResponseBuilder responseBuilder) {
        try {
            if (responseBuilder.getResponseJson().has("response")) {
                JSONArray resultJsonArray = responseBuilder.getResponseJson().getJSONArray("response");
                if (!resultJsonArray.isNull(0)) {
                    // A null criteria loads every CorrConfiguredActions row once; each row of the
                    // page is then matched in memory by ACTION_ID.
                    DataObject configuredActionDobj = DBHandler.getPersistenceObject().get("CorrConfiguredActions", (Criteria) null);
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONObject columnValue = resultJsonArray.getJSONObject(i);
                        // A fresh set per row counts each rule once, so configured rows for rules
                        // 7, 7 and 9 give a count of 2.
                        Set<Long> selectedRuleIDs = new HashSet<>();
                        Long actionID = columnValue.getLong("CorrActionInfo_ACTION_ID");
                        Criteria actionCriteria = new Criteria(new Column("CorrConfiguredActions", "ACTION_ID"), actionID, 0);
                        Iterator itr = configuredActionDobj.getRows("CorrConfiguredActions", actionCriteria);
                        while (itr.hasNext()){
                            Row row = (Row) itr.next();
                            Long ruleID = (Long) row.get("RULE_ID");
                            if (!selectedRuleIDs.contains(ruleID)) {
                                selectedRuleIDs.add(ruleID);
                            }
                        }
                        // USEDIN is the count followed by the localized itsf.rules text; deletion
                        // starts enabled and is turned off once any rule uses the action.
                        columnValue.put("CorrActionInfo_USEDIN", selectedRuleIDs.size() + " " + I18N.getInstance().getBundle(requestHandler.getLocale()).getString("itsf.rules"));
                        columnValue.put("CorrActionInfo_DELETE_ENABLED", true);
                        if (selectedRuleIDs.size()> 0) {
                            columnValue.put("CorrActionInfo_DELETE_ENABLED", false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a row without ACTION_ID, stops the loop; rows already
            // processed keep their new fields and later rows get none.
            LOGGER.log(Level.WARNING, "Post action failed in getting data for corrleation manage action table : ", e);
        }
    }
}

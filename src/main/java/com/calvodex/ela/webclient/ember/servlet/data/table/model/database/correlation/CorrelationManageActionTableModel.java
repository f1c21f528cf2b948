/*
 * Table model listing correlation actions from CorrActionInfo, limited by a criterion on
 * IS_SYSTEMGENERATED with the value false. selectColumnsForTable installs the query on the DB data
 * adapter and then runs the base class. The default sort and the default search both use
 * DISPLAY_NAME. postAction adds two things to each action row in the response JSON: how many
 * distinct rules the action is configured for, and whether deleting it is allowed. It reads the
 * whole CorrConfiguredActions table once and filters it in memory for each action.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.correlation;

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
     * ACTION_ID is selected under the alias CORR_ACTION_ID. The cast requires the passed adapter
     * to be a ClientTableDBDataAdapter, otherwise a ClassCastException is thrown.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID","CORR_ACTION_ID"));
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

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return new Criteria(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"), false, 0);
    }

    /**
     * Works on the JSON objects read from responseBuilder's response array and returns nothing.
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableHandler, ResponseBuilder responseBuilder) {
        try {
            if (responseBuilder.getResponseJson().has("response")) {
                JSONArray resultJsonArray = responseBuilder.getResponseJson().getJSONArray("response");
                // org.json's isNull is also true for an index past the end. So an empty response
                // array is skipped here, as well as one whose first entry is null.
                if (!resultJsonArray.isNull(0)) {
                    // Fetched with no criteria. The loop below filters this DataObject by
                    // ACTION_ID for each action instead of querying again.
                    DataObject configuredActionDobj = DBHandler.getPersistenceObject().get("CorrConfiguredActions", (Criteria) null);
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONObject columnValue = resultJsonArray.getJSONObject(i);
                        Set<Long> selectedRuleIDs = new HashSet();
                        // getLong throws if CorrActionInfo_ACTION_ID is missing, which ends the
                        // whole loop in the catch below.
                        Long actionID = columnValue.getLong("CorrActionInfo_ACTION_ID");
                        Criteria actionCriteria = new Criteria(new Column("CorrConfiguredActions", "ACTION_ID"), actionID, 0);
                        Iterator itr = configuredActionDobj.getRows("CorrConfiguredActions", actionCriteria);
                        // Rule IDs go into a set, so a rule configured more than once for this
                        // action counts once. For example, rows with RULE_ID 5, 5 and 7 give size
                        // 2.
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            Long ruleID = (Long) row.get("RULE_ID");
                            if (!selectedRuleIDs.contains(ruleID)) {
                                selectedRuleIDs.add(ruleID);
                            }
                        }
                        // The text is the count, a space, then the locale's ela.rules bundle
                        // string, so 2 distinct rules give 2 followed by that string.
                        columnValue.put("CorrActionInfo_USEDIN", selectedRuleIDs.size() + " " + I18N.getInstance().getBundle(requestHandler.getLocale()).getString("ela.rules"));
                        // Deletion stays enabled only while the action is configured in no rule.
                        // Any count above zero turns it off.
                        columnValue.put("CorrActionInfo_DELETE_ENABLED", true);
                        if (selectedRuleIDs.size() > 0) {
                            columnValue.put("CorrActionInfo_DELETE_ENABLED", false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception's string is logged, not its stack trace. Rows processed before
            // the failure keep their new fields.
            LOGGER.log(Level.WARNING, "Post action failed in getting data for corrleation manage action table : " + e);
        }
    }
}

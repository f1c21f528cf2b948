/*
 * Table model for the correlation rule management table. selectColumnsForTable joins each
 * CorrRuleInfo row to its category, notification mapping and alert profile configuration;
 * getDefaultCriteria limits rows by TYPE and by the omitted-rule, category and rule-list request
 * values. After the fetch, postAction attaches a report toggle object to every row, checked by the
 * current user's CorrelationReportToUserMapping rows, with RULE_ID for default search and sort.
 */
package com.calvodex.itsf.common.correlation.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationManageRuleTableModel extends ClientTableDBModel {
private static final Logger LOGGER = Logger.getLogger(CorrelationManageRuleTableModel.class.getName());
    /**
     * Aliases keep the RULE_ID columns from CorrRuleInfo and CorrNotificationMapping and the two
     * notification IDs apart in the result. The adapter cast throws ClassCastException for non-DB
     * adapters.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));

        // Chained joins, each with join type 1: rule to category on CATEGORY_ID, rule to
        // notification mapping on RULE_ID, and mapping NOTIFID to ALERT_PROFILE_ID of the alert
        // profile configuration.
        selectQuery.addJoin(new Join("CorrRuleInfo", "CorrRuleCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        selectQuery.addJoin(new Join("CorrRuleInfo", "CorrNotificationMapping", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("CorrNotificationMapping", "ITSAlertProfileConfigurations", new String[]{"NOTIFID"}, new String[]{"ALERT_PROFILE_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID", "CORR_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "STATUS", "RULE_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleCategory", "CATEGORY_ID", "CORR_CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "RULE_ID", "NOTIF_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "NOTIFID", "ALERT_NOTIF_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID", "NOTIF_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAlertProfileConfigurations", "IS_ENABLED", "NOTIF_STATUS"));


        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);

        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }



    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("CorrRuleInfo", "RULE_ID");
    }


    /**
     * Starts from TYPE equal to 1 with comparator 0, then ANDs each optional condition only when
     * its input is present.
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        try {
            Long categoryID = tableRequestHandler.getOptLong("CATEGORY_ID", null);
            JSONArray ruleIDs = null;
            ruleIDs = tableRequestHandler.optJSONArray("RULE_LIST");
            criteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), Integer.valueOf(1), 0);
            String[] omittedRules = CorrelationUtil.getOmitedRules();
            // The omitted rule IDs are matched with comparator 9, added only when the list is
            // non-empty.
            if (omittedRules.length > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), omittedRules, 9));
             }
            if (categoryID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "CATEGORY_ID"), categoryID, 0));
            }
            // The request's RULE_LIST is added with comparator 8 only when present and non-empty,
            // e.g. [3, 5] limits rows to those IDs.
            if (ruleIDs != null && ruleIDs.length() > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), JSONUtil.toLongArray(ruleIDs), 8));
            }
        } catch (JSONException e) {
            // On a JSONException the criteria built so far is returned, null if the failure comes
            // before the TYPE condition is built.
            LOGGER.log(Level.WARNING, "Unable to get default criteria for correlation manage rule table : ", e);
        }
        return criteria;
    }

    /**
     * Edits the response rows in place; an empty response array is skipped because isNull(0) is
     * true for it.
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) {
        try {
            if (responseBuilder.getResponseJson().has("response")) {
                JSONArray resultJsonArray = responseBuilder.getResponseJson().getJSONArray("response");
                if (!resultJsonArray.isNull(0)) {
                    // One query loads all report mappings of the current user; each row is then
                    // matched in memory by its RULE_ID.
                    DataObject ruleToReportDobj = DBHandler.getPersistenceObject().get("CorrelationReportToUserMapping", new Criteria(new Column("CorrelationReportToUserMapping", "USER_ID"), requestHandler.getUserID(), 0));
                    int reportCount = ruleToReportDobj.size("CorrelationReportToUserMapping");
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONObject status = new JSONObject();
                        status.put("onChanged", "showHideCorrReport");
                        JSONObject ruleDetails = resultJsonArray.getJSONObject(i);
                        // With a non-negative reportCount, a mapping row for the rule makes the
                        // toggle checked with the hide tooltip, and no row leaves it unchecked
                        // with the show tooltip. Rule 42 with a mapping row gives isChecked true.
                        if(reportCount >= 0) {
                            Criteria cri = new Criteria(new Column("CorrelationReportToUserMapping", "RULE_ID"), ruleDetails.get("CorrRuleInfo_RULE_ID"), 0);
                            Row reportRow = ruleToReportDobj.getRow("CorrelationReportToUserMapping", cri);
                            if(reportRow == null) {
                                status.put("isChecked", false);
                                status.put("tooltip", "ember_corr_show_report");
                            }
                            else {
                                status.put("isChecked", true);
                                status.put("tooltip", "ember_corr_hide_report");
                            }
                        }
                        else {
                            // In the other branch the rule's IS_SYSTEMGENERATED flag decides;
                            // optBoolean treats a missing flag as false, giving unchecked.
                            if(!ruleDetails.optBoolean("CorrRuleInfo_IS_SYSTEMGENERATED")) {
                                status.put("isChecked", false);
                                status.put("tooltip", "ember_corr_show_report");
                            }
                            else {
                                status.put("isChecked", true);
                                status.put("tooltip", "ember_corr_hide_report");
                            }
                        }
                        // The rule ID goes into params under rule_id, and the whole status object
                        // is stored as REPORT_ENABLED. Any exception stops the loop, leaving later
                        // rows without it.
                        JSONObject ruleID = new JSONObject();
                        ruleID.put("rule_id", ruleDetails.get("CorrRuleInfo_RULE_ID"));
                        status.put("params", ruleID);
                        ruleDetails.put("CorrRuleInfo_REPORT_ENABLED", status);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Post action failed in getting data for corrleation manage rule table : ", e);
        }
    }

    /**
     * Default sort on RULE_ID, with false as the sort flag.
     */
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return new SortColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"), false);
    }

    /**
     * Key-based search matches on IS_SYSTEMGENERATED under the alias CORR_RULE_SYS_GEN.
     */
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("CorrRuleInfo","IS_SYSTEMGENERATED","CORR_RULE_SYS_GEN");
    }
}

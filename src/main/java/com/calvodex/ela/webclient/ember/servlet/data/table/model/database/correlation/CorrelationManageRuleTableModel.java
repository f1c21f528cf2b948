/*
 * Table model listing correlation rules from CorrRuleInfo joined with their category, notification
 * mapping and notification type. getDefaultCriteria narrows rows by rule TYPE and by the
 * omitted-rule list from CorrelationUtil. It also applies the optional CATEGORY_ID and RULE_LIST
 * request parameters. The default sort and search use RULE_ID. After the response JSON is built,
 * postAction attaches a toggle object to each rule row. The toggle's checked state depends on
 * whether the current user has a User_RuleExclude row for that rule.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.correlation;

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
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationManageRuleTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(CorrelationManageRuleTableModel.class.getName());

    /**
     * The joins chain from CorrRuleInfo to CorrRuleCategory on CATEGORY_ID, then to
     * CorrNotificationMapping on RULE_ID, and from that mapping to NotificationType on NOTIFID. So
     * the last join depends on the second. Names that occur in two tables, such as RULE_ID and
     * STATUS, each get their own alias so the selected columns stay distinct.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        selectQuery.addJoin(new Join("CorrRuleInfo", "CorrRuleCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        selectQuery.addJoin(new Join("CorrRuleInfo", "CorrNotificationMapping", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("CorrNotificationMapping", "NotificationType", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID", "CORR_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "STATUS", "RULE_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleCategory", "CATEGORY_ID", "CORR_CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "RULE_ID", "NOTIF_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "NOTIFID", "ALERT_NOTIF_ID"));
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID", "NOTIF_ID"));
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "STATUS", "NOTIF_STATUS"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("CorrRuleInfo", "RULE_ID");
    }

    /**
     * Builds the filter in steps. The TYPE and omitted-rules conditions come first. CATEGORY_ID is
     * added only when the request carries it. RULE_ID is limited to RULE_LIST only when that array
     * is present and non-empty. For example, CATEGORY_ID 3 with an empty RULE_LIST adds the
     * category condition but no rule-list condition.
     */
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        try {
            Long categoryID = tableRequestHandler.getOptLong("CATEGORY_ID", null);
            JSONArray ruleIDs = null;
            ruleIDs = tableRequestHandler.optJSONArray("RULE_LIST");
            // Only rules of type 1, leaving out the omitted rules
            criteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), 1, 0).and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), CorrelationUtil.getOmitedRules(), 9));
            if (categoryID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "CATEGORY_ID"), categoryID, 0));
            }
            if (ruleIDs != null && ruleIDs.length() > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), JSONUtil.toLongArray(ruleIDs), 8));
            }
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Unable to get default criteria for correlation manage rule table : " + e);
        }
        return criteria;
    }

    /**
     * An empty response array or a null first entry is skipped, because org.json's isNull also
     * returns true past the end.
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) {
        try {
            if (responseBuilder.getResponseJson().has("response")) {
                JSONArray resultJsonArray = responseBuilder.getResponseJson().getJSONArray("response");
                if (!resultJsonArray.isNull(0)) {
                    // The whole User_RuleExclude table is read once with no criteria. It is then
                    // searched in memory for each rule and user.
                    DataObject ruleToReportDobj = DBHandler.getPersistenceObject().get("User_RuleExclude", (Criteria) null);
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        // A fresh status object per row carries the onChanged value, the checked
                        // state, the tooltip key and the rule id as params.
                        JSONObject status = new JSONObject();
                        status.put("onChanged", "showHideCorrReport");
                        JSONObject ruleDetails = resultJsonArray.getJSONObject(i);
                        // Matches the exclusion row by this rule's CorrRuleInfo_RULE_ID and the
                        // requesting user's ID. get throws if the rule id key is missing, which
                        // ends the loop in the catch.
                        Criteria cri = new Criteria(new Column("User_RuleExclude", "RULE_ID"), ruleDetails.get("CorrRuleInfo_RULE_ID"), 0);
                        cri = cri.and(new Criteria(new Column("User_RuleExclude", "USER_ID"), requestHandler.getUserID(), 0));
                        Row reportRow = ruleToReportDobj.getRow("User_RuleExclude", cri);
                        // An exclusion row for this user means unchecked with the show tooltip. No
                        // row means checked with the hide tooltip.
                        if (reportRow != null) {
                            status.put("isChecked", false);
                            status.put("tooltip", "ember_corr_show_report");
                        } else {
                            status.put("isChecked", true);
                            status.put("tooltip", "ember_corr_hide_report");
                        }
                        JSONObject ruleID = new JSONObject();
                        ruleID.put("rule_id", ruleDetails.get("CorrRuleInfo_RULE_ID"));
                        status.put("params", ruleID);
                        ruleDetails.put("CorrRuleInfo_REPORT_ENABLED", status);

                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged as text only. Rows handled before the failure keep their
            // REPORT_ENABLED objects.
            LOGGER.log(Level.WARNING, "Post action failed in getting data for corrleation manage rule table : " + e);
        }
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return new SortColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"), false);
    }

    /**
     * Returns IS_SYSTEMGENERATED under the alias CORR_RULE_SYS_GEN. This is separate from the
     * IS_RULE_SYS_GENERATED alias used in the select list.
     */
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "CORR_RULE_SYS_GEN");
    }
}

/*
 * Serves the session-activity rule management table, listing activity rule providers with their
 * monitor profile, correlation rule and author. selectColumnsForTable builds and installs the
 * query before the superclass selects columns. getDefaultCriteria keeps only visible providers and
 * can narrow them by a requested category or provider list. postAction then adds a per-user report
 * toggle to each row, based on that user's User_RuleExclude entries. Search and default sort use
 * PROVIDER_ID, and the key-based search column is IS_SYSTEMGENERATED.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionActivityManageRuleTableModel extends ClientTableDBModel {
    
    private static final Logger LOGGER = Logger.getLogger(SessionActivityManageRuleTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        // The left join keeps providers that have no monitor profile, whose profile columns then
        // come back empty. The inner join to CorrRuleInfo drops providers with no matching rule.
        selectQuery.addJoin(new Join("ActivityRuleProviders", "ActivityMonitorProfile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ActivityRuleProviders", "CorrRuleInfo", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
        
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID", "PROVIDER_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME", "RULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "VISIBILITY", "VISIBILITY"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "STATUS", "STATUS"));
        // postAction reads each row's rule id from the response key ActivityRuleProviders_RULE_ID,
        // so it depends on this column being selected.
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "RULE_ID", "RULE_ID"));
        
        selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "PROFILE_ID", "ACTIVITY_PROFILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityMonitorProfile", "DISPLAY_NAME", "PROFILE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID", "CORR_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "AUTHOR"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query is set on the adapter before the superclass call, so the superclass works with
        // this query.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }
    
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        Long profileID;
        JSONArray providerList;
        try {
            profileID = tableRequestHandler.getOptLong("CATEGORY_ID", null);
            providerList = tableRequestHandler.optJSONArray("PROVIDER_LIST");
            // Visibility is always required, and every other condition is ANDed onto it.
            criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "VISIBILITY"), true, QueryConstants.EQUAL);
            if (profileID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ActivityMonitorProfile", "PROFILE_ID"), profileID, QueryConstants.EQUAL));
            }
            if (providerList != null && providerList.length() > 0) {
                // For example, CATEGORY_ID 5 and PROVIDER_LIST [1, 2] give VISIBILITY = true AND
                // PROFILE_ID = 5 AND PROVIDER_ID with operator 8 over {1, 2}. An empty list adds
                // no provider condition.
                criteria = criteria.and(new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), JSONUtil.toLongArray(providerList), 8));
            }
        }
        catch (JSONException e) {
            // On a JSON error the criteria built so far is returned: null if the failure came
            // before visibility was set, otherwise a partial criteria.
            LOGGER.log(Level.WARNING, "Unable to get default criteria in Session Activity Manage Rule Table : " + e);
        }
        return criteria;
    }
    
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) {
        try {
            JSONArray resultJsonArray = responseBuilder.getResponseJson().getJSONArray("response");
            // isNull(0) is also true for an empty array, so an empty result returns without
            // touching the database.
            if (resultJsonArray.isNull(0)) {
                return;
            }
            // All User_RuleExclude rows are loaded once, and each result row is then matched in
            // memory instead of with one query per row.
            DataObject ruleToReportDobj = DBHandler.getPersistenceObject(new boolean[0]).get("User_RuleExclude", (Criteria) null);
            for (int i = 0; i < resultJsonArray.length(); ++i) {
                JSONObject status = new JSONObject();
                status.put("onChanged", "showHideReport");
                JSONObject ruleDetails = resultJsonArray.getJSONObject(i);
                Criteria cri = new Criteria(new Column("User_RuleExclude", "RULE_ID"), ruleDetails.get("ActivityRuleProviders_RULE_ID"), QueryConstants.EQUAL);
                // A match needs both the row's rule id and the requesting user's id, so exclusions
                // are kept per user.
                cri = cri.and(new Criteria(new Column("User_RuleExclude", "USER_ID"), requestHandler.getUserID(), QueryConstants.EQUAL));
                Row reportRow = ruleToReportDobj.getRow("User_RuleExclude", cri);
                // An exclusion row means the report is hidden for this user. The toggle is then
                // shown unchecked, with a tooltip offering to show it.
                if (reportRow != null) {
                    status.put("isChecked", false);
                    status.put("tooltip", "ember_corr_show_report");
                }
                else {
                    status.put("isChecked", true);
                    status.put("tooltip", "ember_corr_hide_report");
                }
                // Each row gets an object under ActivityRuleProviders_REPORT_ENABLED holding the
                // check state, the tooltip key and the showHideReport change handler name.
                ruleDetails.put("ActivityRuleProviders_REPORT_ENABLED", status);
            }
        }
        catch (Exception e) {
            // A missing "response" array or any lookup error is printed and swallowed. Rows
            // already processed keep their toggle and the rest get none.
            e.printStackTrace();
        }
    }
    
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("ActivityRuleProviders", "PROVIDER_ID");
    }
    
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // The false flag sorts by provider id in descending order.
        return new SortColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), false);
    }
    
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // Key-based search filters on whether a rule is system-generated, under the alias
        // ACTIVITY_RULE_SYS_GEN.
        return Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED", "ACTIVITY_RULE_SYS_GEN");
    }
}

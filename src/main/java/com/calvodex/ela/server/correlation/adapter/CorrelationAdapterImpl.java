/*
 * Fulfils the correlation adapter contract by handing each call to CorrelationUtil, ActivityUtil
 * or UserAccessResource, and keeps no state of its own. The request handler supplies the locale
 * and user ID for the left pane. The two category keys are passed, each with its table and ID
 * column name, to getDefaultCategory to find the custom category IDs.
 */
package com.calvodex.ela.server.correlation.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.correlation.adapter.CorrelationAdapter;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log server's correlation adapter: rule lists, access checks, categories and export counts
 * come from the log server's own correlation rules and settings.
 */
public class CorrelationAdapterImpl extends CorrelationAdapter {

    /**
     * Resource keys that getDefaultCategory receives together with the category table name and the
     * CATEGORY_ID column.
     */
    private static final String CUSTOM_RULE_CATEGORY = "ela.correlation.categories.rule.0";
    private static final String CUSTOM_ACTION_CATEGORY = "ela.correlation.categories.action.0";

    /**
     * The correlation rules by category and the activity profiles the user may see.
     */
    @Override
    public JSONObject getLeftPaneData(ClientRequestHandler requestHandler) throws Exception {
        JSONObject leftPaneData = new JSONObject();
        // Both lists are built with the request's locale and user ID, so two users can get
        // different panes.
        leftPaneData.put("RULE_LIST", CorrelationUtil.getCorrelationRuleInfo(null, requestHandler.getLocale(), requestHandler.getUserID()));
        leftPaneData.put("ACTIVITY_LIST", ActivityUtil.getActivityProviderInfo(null, requestHandler.getLocale(), requestHandler.getUserID()));
        return leftPaneData;
    }

    @Override
    public JSONObject validateCorrRules(JSONArray ruleInfo) throws Exception {
        return CorrelationUtil.validateCorrRules(ruleInfo);
    }

    @Override
    public boolean isValidAction(Long aid, String userAppAuthID) throws Exception {
        // The check is made on the access resource of the given action ID, against the user's app
        // auth ID.
        return UserAccessResource.getUserAccessResource(aid).isValidAction(userAppAuthID);
    }

    @Override
    public long getCorrelationCustomRuleCategoryID() throws Exception {
        // The rule and action category methods differ only in table name and key; each returns the
        // CATEGORY_ID value.
        return CorrelationUtil.getDefaultCategory("CorrRuleCategory", CUSTOM_RULE_CATEGORY, "CATEGORY_ID");
    }

    @Override
    public long getCorrelationCustomActionCategoryID() throws Exception {
        return CorrelationUtil.getDefaultCategory("CorrActionCategory", CUSTOM_ACTION_CATEGORY, "CATEGORY_ID");
    }

    @Override
    public void updateCorrelationExportScheduleTrackerCount(String trackID, String trackName, String filePath) {
        CorrelationUtil.updateCorrelationExportScheduleMETrackerCount(trackID, trackName, filePath);
    }

    /**
     * Categories of the actions of integrated applications that are not enabled.
     */
    @Override
    public String[] getDisabledActionCategories() {
        return CorrelationUtil.getDisabledActionCategories();
    }
}

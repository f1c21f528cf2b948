/*
 * Switches the MITRE parser rules on or off and propagates the change. It first flips the
 * in-memory check in Log. It then turns a fixed set of UVH patterns into generated Parser_Rules
 * ids and reads those rules. Only when the first rule's IS_ENABLE differs from the requested state
 * does it update the rules and regenerate the MITRE formats for the collector on a background
 * thread. In that case it also switches the no-data text flag on the MITRE overview dashboard
 * widgets. If no pattern resolves, only the Log flag changes.
 */
package com.calvodex.ela.server.customparser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.logcollector.LogCollectorStatus;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MitreToggle {

    private static final Logger LOGGER = Logger.getLogger(MitreToggle.class.getName());

    public void toggleMitreRules(boolean mitre_state){
        // The in-memory flag is set before any database work, so it changes even when the lookups
        // or updates below fail.
        Log.toggleMitreCheck(mitre_state);
        JSONArray mitreParentRuleUVH = new JSONArray();
        SelectQuery mitreUVHPatternQuery = new SelectQueryImpl(Table.getTable("UVHValues"));
        mitreUVHPatternQuery.addSelectColumn(Column.getColumn("UVHValues", "*"));
        // Each entry is a UVHValues PATTERN of the form table:column:name. Its GENVALUES column
        // holds the generated RULE_ID of the matching parent rule.
        String[] mitreParentRedirectRulesUVH =
                new String[] {"Parser_Rules:RULE_ID:MitreWinRedirectLocale01",
                "Parser_Rules:RULE_ID:MitreWinRedirectLocale02",
                "Parser_Rules:RULE_ID:MitreNonEventIDBasedRulesRedirectLocale01",
                "Parser_Rules:RULE_ID:MitreNonEventIDBasedRulesRedirectLocale02",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE01_1_SR1",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE02_1_SR1",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE01_1_SR2",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE02_1_SR2",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE01_1_SR3",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE02_1_SR3",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE01_1_SR4",
                "Parser_Rules:RULE_ID:MITRE_PARSER_SKIP_RULES_LOCALE02_1_SR4"};
        Criteria mitreUVHPatternCriteria = new Criteria(Column.getColumn("UVHValues","PATTERN"), mitreParentRedirectRulesUVH, 8);
        mitreUVHPatternQuery.setCriteria(mitreUVHPatternCriteria);
        // On a DataAccessException the array keeps whatever ids were collected, and it may stay
        // empty, which leads to the else branch.
        try {
            DataObject dObj = PersistenceDBUtil.getPersistence().get(mitreUVHPatternQuery);
            Iterator itr = dObj.getRows("UVHValues");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                mitreParentRuleUVH.put(row.get("GENVALUES"));
            }
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to obtain generated UVH ID for mitre redirect rules.", e);
        }

        if (mitreParentRuleUVH.length() > 0) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_Rules"));
            selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "*"));
            // The collected GENVALUES are converted to a long array so they can be compared with
            // RULE_ID.
            Criteria criteria = new Criteria(Column.getColumn("Parser_Rules", "RULE_ID"), JSONUtil.toLongArray(mitreParentRuleUVH), 8);
            selectQuery.setCriteria(criteria);
            try {
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
                // Only the first fetched rule decides whether anything changes. mitre_state is
                // autoboxed to Boolean, so a stored value of another type never equals it and is
                // treated as changed. Example: stored true, requested false gives a change, while
                // stored true, requested true does nothing.
                Boolean isMitreRuleStateChanged = !dataObject.getFirstRow("Parser_Rules").get("IS_ENABLE").equals(mitre_state);
                if (isMitreRuleStateChanged){
                    // The update covers the parent rules plus rules matched by a RULE_NAME
                    // criterion on "ta00". Those extra rules were not part of the select above.
                    criteria = criteria.or(new Criteria(Column.getColumn("Parser_Rules", "RULE_NAME"), "ta00", 10));
                    UpdateQuery updateQuery = new UpdateQueryImpl("Parser_Rules");
                    updateQuery.setUpdateColumn("IS_ENABLE", mitre_state);
                    updateQuery.setCriteria(criteria);
                    PersistenceDBUtil.getPersistence().update(updateQuery);
                    // Regenerating the XML and agent formats and syncing the collector run on a
                    // separate thread, so this method returns without waiting for them.
                    new Thread(() -> {
                        String[] mitreFormats = {
                                "Windows-Common-Report-Name", "Mitre-4624-4625-528-529", "Mitre-4688", "Mitre-7045-4697",
                                "Mitre-Non-EventID-Rules", "Mitre-NonSkip-Rules", "Mitre-Skip-Rules"
                        };
                        CommonUtil.formXmlForLogFormats(mitreFormats);
                        RLCollectorUtil.createAgentLogFormats(mitreFormats);
                        // On Windows each format is synced with an UPDATE. One exception stops the
                        // loop for the remaining formats. Elsewhere the log collector is
                        // restarted, but only if it is running.
                        if (ServerDetailsBean.getInstance().isWindows()) {
                            try {
                                for (String format : mitreFormats) {
                                    ClpUtils.syncLogCollector(format, LCModifiedOperation.UPDATE);
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception while mitre rules sync", e);
                            }
                        } else {
                            if (LogCollectorProcess.getInstance().isLogCollectorRunning()) {
                                LogCollectorProcess.getInstance().restart(LogCollectorStatus.RESTART_SETTINGS);
                            }
                        }
                    }).start();
                    // This is logged right after the thread starts, not after its work completes.
                    LOGGER.log(Level.INFO, "Mitre Parser Rules are " + (mitre_state ? "Enabled" : "Disabled"));
                    JSONArray mitreWidgetCompIDs = new JSONArray();
                    Criteria customNodataText = new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_NAME"), "CUSTOM_NODATA_TEXT", 0);
                    customNodataText.or(new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_NAME"), "USE_CUSTOM_NO_DATA_TEXT", 0));
                    // Widget parameter rows are fetched by parameter name. They are then filtered
                    // in memory to those whose PARAM_VALUE is the MITRE overview no-data key, and
                    // their COMPONENT_IDs mark the MITRE widgets.
                    dataObject = PersistenceDBUtil.getPersistence().get("DashboardWidgetVsParams", customNodataText);
                    Iterator widgetParamsItr = dataObject.getRows("DashboardWidgetVsParams", new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_VALUE"), "ads.dashboard.tab.mitre_overview.noDataAvailable", 0));
                    while (widgetParamsItr.hasNext()) {
                        Row row = (Row) widgetParamsItr.next();
                        mitreWidgetCompIDs.put(row.get("COMPONENT_ID"));
                    }
                    Criteria useCustomNoData = new Criteria(Column.getColumn("DashboardWidgetVsParams", "PARAM_NAME"), "USE_CUSTOM_NO_DATA_TEXT", 0);
                    useCustomNoData.and(new Criteria(Column.getColumn("DashboardWidgetVsParams", "COMPONENT_ID"), JSONUtil.toLongArray(mitreWidgetCompIDs), 8));
                    UpdateQuery query = new UpdateQueryImpl("DashboardWidgetVsParams");
                    // Enabling sets USE_CUSTOM_NO_DATA_TEXT to "false" and disabling sets it to
                    // "true", so these widgets show the custom no-data text while the rules are
                    // off.
                    query.setUpdateColumn("PARAM_VALUE", mitre_state ? "false" : "true");
                    query.setCriteria(useCustomNoData);
                    DataAccess.update(query);
                    LOGGER.log(Level.INFO, "Mitre widgetInfo updated");
                }
            }
            catch (DataAccessException e){
                LOGGER.log(Level.SEVERE, "Exception while updating mitre parser rules in DB", e);
            }
        }
        else{
               LOGGER.log(Level.INFO, "No matching UVH pattern for mitre parent rules found.");
           }
       }
    }

/*
 * Reads and updates file-audit exclude rules, kept as rule sets: one global set that can be mapped
 * to many servers, and one set per server. Rule set ids are looked up in mapping tables, always
 * taking the first matching row. RulesManager and AuditRuleVariableSets then turn those ids into
 * JSON for agents or maps for the UI. Updates write the rules through RulesManager and then queue
 * exclude-configuration sync requests with FileAuditAgentSync so that agents receive the change.
 * All the working methods are static, and the lazily created singleton holds no fields of its own.
 */
package com.calvodex.dsp.fileaudit.component.exclude;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.sync.FileAuditAgentSync;
import com.calvodex.dsp.fileaudit.constants.AuditRuleVariableSets;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExcludeConfigurationManager {

    private static Logger logger = Logger.getLogger(ExcludeConfigurationManager.class.getName());
    private static volatile ExcludeConfigurationManager instance = null;

    public static ExcludeConfigurationManager getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads that race
        // past the first check from each creating one.
        if (instance == null) {
            synchronized (ExcludeConfigurationManager.class) {
                if (instance == null) {
                    instance = new ExcludeConfigurationManager();
                }
            }
        }
        return instance;
    }

    public static void notifyAllServers(long domainId)
            throws Exception {

    }

    /**
     * Returns an empty array when serverID is null. A non-numeric id throws NumberFormatException
     * from Long.parseLong.
     */
    public static JSONArray getExcludeConfigurationForAgent(String serverID)
            throws Exception {
        JSONArray excludeArray = new JSONArray();
        if (serverID != null) {
            // server exclude
            excludeArray = RulesManager.getInstance().getRuleSetValuesForAgent(getServerExcludeRuleSetId(Long.parseLong(serverID)));
            // global exclude
            JSONArray globalExclude = RulesManager.getInstance().getRuleSetValuesForAgent(getGlobalRuleSetIdForServer(Long.parseLong(serverID)));
            // A null global result adds nothing, which leaves only the server entries in the
            // array.
            if (globalExclude != null) {
                for (int index = 0; index < globalExclude.length(); index++) {
                    excludeArray.put(globalExclude.get(index));
                }
            }
        }
        return excludeArray;
    }

    public static JSONObject getGlobalExcludeConfigurationForEmber(Long serverID)
            throws Exception {
        HashMap<Object, Object> ruleData = AuditRuleVariableSets.GLOBAL_PROFILE_RULE_VARIABLE_SET.getRuleSet(getGlobalRuleSetIdForServer(serverID));
        return ServerUtil.getInstance().mapToJSONObject(ruleData);
    }

    public static JSONObject getGlobalExcludeConfiguration()
            throws Exception {
        HashMap<Object, Object> ruleData = AuditRuleVariableSets.GLOBAL_PROFILE_RULE_VARIABLE_SET.getRuleSet(getGlobalRuleSetId());
        return ServerUtil.getInstance().mapToJSONObject(ruleData);
    }

    public static JSONObject getServerExcludeConfigurationForEmber(Long serverID)
            throws Exception {
        HashMap<Object, Object> ruleData = AuditRuleVariableSets.SERVER_PROFILE_RULE_VARIABLE_SET.getRuleSet(getServerExcludeRuleSetId(serverID));
        return ServerUtil.getInstance().mapToJSONObject(ruleData);
    }

    /**
     * Returns null when the server has no global-exclude mapping row; callers pass that null
     * straight on to the rule lookups.
     */
    private static Long getGlobalRuleSetIdForServer(Long serverID)
            throws DataAccessException {
        Long ruleSetId = null;
        Criteria criteria = new Criteria(Column.getColumn("DSPGlobalExcludeServerMapping", "SERVER_ID"), serverID, QueryConstants.EQUAL);

        ArrayList<HashMap<String, Object>> excludeDetails = CommonDBUtils.getTableValues("DSPGlobalExcludeServerMapping", criteria);
        if (excludeDetails != null && !excludeDetails.isEmpty()) {
            HashMap<String, Object> excludeMap = excludeDetails.get(0);
            ruleSetId = (Long) excludeMap.get("RULE_SET_ID");
        }
        return ruleSetId;
    }

    /**
     * No criteria is used, so the first row of DSPGlobalExcludeRule is taken as the single global
     * rule set; with an empty table the result is null.
     */
    public static Long getGlobalRuleSetId()
            throws DataAccessException {
        Long ruleSetId = null;

        ArrayList<HashMap<String, Object>> excludeDetails = CommonDBUtils.getTableValues("DSPGlobalExcludeRule", null);
        if (excludeDetails != null && !excludeDetails.isEmpty()) {
            HashMap<String, Object> excludeMap = excludeDetails.get(0);
            ruleSetId = (Long) excludeMap.get("RULE_SET_ID");
        }
        return ruleSetId;
    }

    private static Long getServerExcludeRuleSetId(Long serverID)
            throws DataAccessException {
        Long ruleSetId = null;
        Criteria criteria = new Criteria(Column.getColumn("DSPServerExcludeRuleMapping", "SERVER_ID"), serverID, QueryConstants.EQUAL);

        ArrayList<HashMap<String, Object>> excludeDetails = CommonDBUtils.getTableValues("DSPServerExcludeRuleMapping", criteria);
        if (excludeDetails != null && !excludeDetails.isEmpty()) {
            HashMap<String, Object> excludeMap = excludeDetails.get(0);
            ruleSetId = (Long) excludeMap.get("RULE_SET_ID");
        }
        return ruleSetId;
    }

    /**
     * Always returns 0. When serverIDs is null the global rules are still updated, but the server
     * mapping is left unchanged and no sync is queued.
     */
    public static int updateGlobalRules(JSONArray ruleList, JSONArray serverIDs)
            throws Exception {
        Long ruleSetId = getGlobalRuleSetId();
        RulesManager.getInstance().updateRuleSet(ruleSetId, ruleList);
        DataObject dObj = new WritableDataObject();
        if (serverIDs != null) {
            for (int index = 0; index < serverIDs.length(); index++) {
                Long serverId = serverIDs.getLong(index);
                AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(serverId);
                // A server gets a mapping row when no audit object is found for it, or when it is
                // neither machine type 5 nor a physical node server. Servers that match either
                // type are left out of the global mapping.
                if (serverObj == null || !serverObj.checkMachineType(5) && !ServerConfigConstants.isPhysicalNodeServer(serverObj.getMachineType())) {
                    Row row = new Row("DSPGlobalExcludeServerMapping");
                    row.set("RULE_SET_ID", ruleSetId);
                    row.set("SERVER_ID", serverId);
                    dObj.addRow(row);
                }
            }
            // Every existing mapping for this rule set is deleted before the new rows are added,
            // so the list passed in replaces the old mapping instead of adding to it. An empty
            // list therefore clears the mapping.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DSPGlobalExcludeServerMapping", "RULE_SET_ID"), ruleSetId, QueryConstants.EQUAL));

            CommonUtil.getPersistence().add(dObj);

            // The sync is queued for every audit server, not only the ones just mapped, so servers
            // that were removed from the mapping also receive the updated exclude configuration.
            serverIDs = new JSONArray(Arrays.asList(FileServerManager.getInstance().getAuditServerIds()));
            for (int index = 0; index < serverIDs.length(); index++) {
                Long serverId = serverIDs.getLong(index);
                AuditConfigurationSyncQuery syncInfo = AuditConfigurationSyncQuery.builder(serverId).excludeConfiguration(true).build();
                FileAuditAgentSync.getInstance().addSyncInfo(syncInfo);
            }
        } else {
            logger.log(Level.INFO, "No server configured for Global exclude");
        }

        return 0;
    }

    /**
     * Only this server's rule set is updated and only this server is queued for sync. Always
     * returns 0.
     */
    public static int updateServerExclude(JSONArray ruleList, Long serverID)
            throws Exception {
        Long ruleSetId = getServerExcludeRuleSetId(serverID);
        RulesManager.getInstance().updateRuleSet(ruleSetId, ruleList);
        AuditConfigurationSyncQuery syncInfo = AuditConfigurationSyncQuery.builder(serverID).excludeConfiguration(true).build();
        FileAuditAgentSync.getInstance().addSyncInfo(syncInfo);
        return 0;
    }

    /**
     * Lists the server ids from every mapping row without filtering by rule set id, and returns an
     * empty array when the table has no rows.
     */
    public static JSONArray getGlobalExcludeServerList()
            throws Exception {
        JSONArray serverIDs = new JSONArray();
        ArrayList<HashMap<String, Object>> excludeDetails = CommonDBUtils.getTableValues("DSPGlobalExcludeServerMapping", null);
        if (excludeDetails != null && !excludeDetails.isEmpty()) {
            for (HashMap<String, Object> excludeMap : excludeDetails) {
                serverIDs.put((Long) excludeMap.get("SERVER_ID"));
            }
        }
        return serverIDs;
    }
}

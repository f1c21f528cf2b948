/*
 * Imports a correlation rule from an exported JSON profile and implements the backup, restore and
 * cleanup hooks of ProfileImport around that import. doImport first creates or reuses the custom
 * actions listed in commonData. It then rewrites exported UVH patterns and custom action ids into
 * this server's ids, creates the rule, finds its new RULE_ID by display name, maps the table view
 * columns and strips the rule's notification criteria. Before an import, createBackUpProfile
 * renames an existing rule with a random suffix; restoreBackUpProfile writes the plain name back,
 * deleteBackupProfile removes the rule, and doCleanUp rolls back using the corr_rule_id and
 * custom_actions that doImport records. State shared across calls lives in the inherited
 * dataInstance set by init and in the commonData map passed from doImport to doCleanUp.
 */
package com.calvodex.ela.server.common.exportimporthandler.importprofile.correlation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.exportimporthandler.importprofile.ProfileImport;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.correlation.config.CorrelationConfigHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationRuleImport extends ProfileImport {

    /**
     * One shared instance is created lazily by getInstance, so every caller works with whatever
     * state the last init stored on dataInstance.
     */
    private static CorrelationRuleImport instance = null;
    private Logger logger = Logger.getLogger(CorrelationRuleImport.class.getName());
    private Locale locale = ProductBundle.getInstance().getServerBundle().getLocale();
    /**
     * Initialized false and never reassigned in this class, so every rule delete and column call
     * here passes false.
     */
    private boolean isActivityRule = false;

    public static CorrelationRuleImport getInstance() {
        if (instance == null) {
            instance = new CorrelationRuleImport();
        }
        return instance;
    }

    @Override
    public void init(Long userId, boolean isAdmin, Long clientViewid) throws JSONException {
        dataInstance.setUserId(userId);
        dataInstance.setAdmin(isAdmin);
        dataInstance.setClientViewid(clientViewid);
        dataInstance.setType(-1002L);
        dataInstance.setTagName("Correlation");
        JSONObject data = new JSONObject();
        data.put("isHandlingNeeded", true);
        dataInstance.setData(data);
    }

    @Override
    public boolean checkExistingProfile(String profileName) {
        if(CorrelationUtil.checkIsAlertProfile("NOTIFNAME", profileName)){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean createBackUpProfile(Long profileId) {
        if(profileId != -1) {
            try {
                if (!dataInstance.isAdmin()) {
                    return false;
                }
                if (CorrelationUtil.checkIsAlertProfile("NOTIFID", String.valueOf(profileId) )){
                    return false;
                }
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
                sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
                sql.addSelectColumn(Column.getColumn("LACriteria", "*"));
                sql.addSelectColumn(Column.getColumn("CorrNotificationMapping", "*"));
                sql.addSelectColumn(Column.getColumn("CorrRuleInfo", "*"));
                sql.addJoin(new Join("NotificationType", "LACriteria", new String[] {"NOTIFID"}, new String[] {"CRIT_ID"}, 1));
                sql.addJoin(new Join("NotificationType", "CorrNotificationMapping", new String[] {"NOTIFID"}, new String[] {"NOTIFID"}, 1));
                sql.addJoin(new Join("CorrNotificationMapping", "CorrRuleInfo", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 1));
                // Operator 0 matches NOTIFID equal to profileId. One query loads the notification,
                // its criteria row (CRIT_ID equal to NOTIFID), its rule mapping and the rule info
                // together, so all three names can change in a single update.
                sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), (Object)profileId, 0));
                DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
                if (dobj.isEmpty()) {
                    return false;
                }
                SecureRandom rand = new SecureRandom();
                // nextInt(10000) yields 0 to 9999, and the same value is appended to all three
                // names so they stay matched.
                String randNumber = String.valueOf(rand.nextInt(10000));
                Row notifRow = dobj.getRow("NotificationType");
                notifRow.set("NOTIFNAME", notifRow.get("NOTIFNAME").toString() + "_" + randNumber); //No I18N
                dobj.updateRow(notifRow);
                Row criRow = dobj.getRow("LACriteria");
                criRow.set("CRITERIA_NAME",  criRow.get("CRITERIA_NAME").toString() + "_" + randNumber); //No I18N
                dobj.updateRow(criRow);
                Row corrRuleRow = dobj.getRow("CorrRuleInfo");
                corrRuleRow.set("RULE_DISPLAY_NAME", corrRuleRow.get("RULE_DISPLAY_NAME").toString() + "_" + randNumber); //No I18N
                dobj.updateRow(corrRuleRow);
                // One persistence update writes the three renamed rows back together.
                PersistenceDBUtil.getPersistence().update(dobj);
                return true;
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while creating Correlation rule backup {0}", e.toString());
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public void restoreBackUpProfile(Long profileId, String profileName) {
        try {
            if(profileId != -1 && !"".equals(profileName)) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
                sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
                sql.addSelectColumn(Column.getColumn("LACriteria", "*"));
                sql.addSelectColumn(Column.getColumn("CorrNotificationMapping", "*"));
                sql.addSelectColumn(Column.getColumn("CorrRuleInfo", "*"));
                sql.addJoin(new Join("NotificationType", "LACriteria", new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, 1));
                sql.addJoin(new Join("NotificationType", "CorrNotificationMapping", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
                sql.addJoin(new Join("CorrNotificationMapping", "CorrRuleInfo", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
                sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), (Object) profileId, 0));
                DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
                if (!dobj.isEmpty()) {
                    Row notifRow = dobj.getRow("NotificationType");
                    notifRow.set("NOTIFNAME", profileName);
                    dobj.updateRow(notifRow);
                    Row criRow = dobj.getRow("LACriteria");
                    criRow.set("CRITERIA_NAME", profileName);
                    dobj.updateRow(criRow);
                    Row corrRuleRow = dobj.getRow("CorrRuleInfo");
                    corrRuleRow.set("RULE_DISPLAY_NAME", profileName);
                    dobj.updateRow(corrRuleRow);
                    PersistenceDBUtil.getPersistence().update(dobj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while restoring Correlation Rule backup {0}", e.toString());
        }

    }

    @Override
    public boolean deleteBackupProfile(Long notifId){
        Long ruleId = CorrelationUtil.getCorrRuleIDFromNotifID(notifId);
        try {
            return CorrelationConfigHandler.deleteCorrelationRule(ruleId, isActivityRule);

        } catch (Exception e) {
            logger.log(Level.INFO, "Error while deleting Correlation Alert Profile {0}", e.toString());
        }
        return false;
    }

    @Override
    public boolean doCleanUp(JSONObject result, Map commonData) throws Exception{
        JSONArray customActionsArray = new JSONArray((String) commonData.getOrDefault("custom_actions","[]"));
        if (result != null) {
            Long corrRuleId = result.optLong("corr_rule_id",-1);
            if(corrRuleId != -1) {
                CorrelationConfigHandler.deleteCorrelationRule(corrRuleId, isActivityRule);
            }
        }
        if(customActionsArray.length() > 0){
            deleteUnusedCustomActions(customActionsArray);
        }
        return true;
    }

    @Override
    public JSONObject doImport(String tagValue, Map commonData){
        JSONObject returnObject = new JSONObject();
        Long corrRuleId = null;
        JSONArray customActions = null;

        try {
            JSONObject corrRule = new JSONObject(tagValue);
            // The exported RULE_NAME must equal commonData's alertName; otherwise nothing is
            // created.
            if(!corrRule.optString("RULE_NAME", null).equals(commonData.get("alertName"))){
                returnObject.put("status", "invalidprofile");
                return returnObject;
            }
            // commonData holds custom_actions as a JSON string; "[]" when absent means there are
            // no custom actions to create.
            customActions = new JSONArray((String) commonData.getOrDefault("custom_actions","[]"));
            if(customActions.length() > 0) {
                JSONObject response = new JSONObject();
                // createCustomActions fills database_id on each entry in place, and
                // modifyActionConfigurationsData reads it next; on failure it has already deleted
                // the actions it created.
                if(!createCustomActions(response, customActions, dataInstance.getUserId()) && "unabletoaddcustomaction".equals(response.optString("status", null))) {
                    return response;
                }
            }
            String[] tables = {"CorrActionInfo", "NoSqlIndexFields"};
            String[]columns = {"action_id", "field_id"};
            // uvhDobj holds the UVHValues rows for CorrActionInfo.action_id and
            // NoSqlIndexFields.field_id, which turn exported patterns into this server's generated
            // ids.
            DataObject uvhDobj = DBUtil.getUVHDobj(tables, columns);
            modifyActionConfigurationsData(corrRule,customActions, uvhDobj);
            corrRule.put("CONF_CHANGED", false);
            corrRule.put("REPORT_ENABLED", true);

            // The create request is a copy without TABLEVIEWCONFIG, while corrRule keeps that
            // array for column mapping once the rule exists.
            JSONObject createReq = new JSONObject(String.valueOf(corrRule));
            createReq.remove("TABLEVIEWCONFIG");
            UserAccessResource accessControl = UserAccessResource.getUserAccessResource(dataInstance.getUserId(), dataInstance.getClientViewid());

            if(!CorrelationConfigHandler.addNewCorrelationRule(createReq, accessControl, locale)){
                // Custom actions created above are removed when the rule cannot be added.
                deleteUnusedCustomActions(customActions);
                returnObject.put("status", "unabletoaddrule");
                return returnObject;
            }
            SelectQuery selectQuery = new SelectQueryImpl(new Table ("CorrRuleInfo"));
            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "*"));
            // The new rule's id is found by matching RULE_DISPLAY_NAME to the exported RULE_NAME;
            // with no match corrRuleId stays null for the calls that follow.
            selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME"), corrRule.optString("RULE_NAME", null), 0));
            DataObject ruleDobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!ruleDobj.isEmpty()) {
                Row corrRulerow = ruleDobj.getRow("CorrRuleInfo");
                corrRuleId = (Long) corrRulerow.get("RULE_ID");
            }
            
            JSONArray tableViewConfigs = corrRule.getJSONArray("TABLEVIEWCONFIG");
            JSONArray modifiedTableViewConfigs = new JSONArray();
            // Must run after the rule is created, because the current column configs and their
            // FIELD_CONFIG_IDs belong to the new rule.
            modifyTableViewConfigDetails(tableViewConfigs, modifiedTableViewConfigs, corrRuleId );
            
            JSONObject addRemColumnReq = new JSONObject();
            addRemColumnReq.put("CONFIGURED_COLUMNS", modifiedTableViewConfigs);
            
            DataObject tableViewConfigDobj = CorrelationUtil.addOrRemoveColumn(corrRuleId, addRemColumnReq, isActivityRule, null, locale);
            // addOrRemoveColumn only builds the DataObject; this update is what stores the
            // configured columns.
            PersistenceDBUtil.getPersistence().update(tableViewConfigDobj);

            DataObject ruleNotificationDobj = CorrelationUtil.getRuleNotificationData(corrRuleId);
            // Deletes the first LAExpression row and the first LACriteria row of the new rule's
            // notification data, when present, and saves the result.
            if (ruleNotificationDobj != null)  {
                if (ruleNotificationDobj.containsTable("LAExpression")){
                    Row expressionRow = ruleNotificationDobj.getFirstRow("LAExpression");
                    ruleNotificationDobj.deleteRow(expressionRow);
                }
                if(ruleNotificationDobj.containsTable("LACriteria")){
                    Row criteriaRow = ruleNotificationDobj.getFirstRow("LACriteria");
                    ruleNotificationDobj.deleteRow(criteriaRow);
                }
                PersistenceDBUtil.getPersistence().update(ruleNotificationDobj);
            }

            if(customActions.length() > 0 ) {
                // Writing the enriched array, with database_id and is_existing_action, back to
                // commonData lets doCleanUp later delete only the actions this import created.
                commonData.put("custom_actions",customActions.toString());
            }

            // The returned corrRule carries the mapped columns with local FIELD_CONFIG_IDs instead
            // of the exported ones.
            corrRule.put("TABLEVIEWCONFIG",modifiedTableViewConfigs);
            
            returnObject.put("status", "success");
            returnObject.put("corr_rule", corrRule);
            returnObject.put("corr_rule_id", corrRuleId);
            return returnObject;

        } catch (Exception e) {
            logger.log(Level.INFO,"Error occurred during Correaltion rule creation {0}", e.toString());
            // On any failure, deletes the rule if its id was already looked up and the custom
            // actions if the list was parsed, then reports unabletoaddrule.
            try {
                if (corrRuleId != null){
                    CorrelationConfigHandler.deleteCorrelationRule(corrRuleId, isActivityRule);
                }
                if (customActions != null) {
                    deleteUnusedCustomActions(customActions);
                }
                returnObject.put("status", "unabletoaddrule");
            } catch (JSONException ex) {
                logger.log(Level.INFO,"JSONException while deleting Correlation rules and custom actions.{0}", ex.toString());
            }
            return returnObject;

        }
    }

    /**
     * Rewrites ACTIONS in place. A custom action gets ACTION_ID from the database_id of the entry
     * with the same CUSTOM_ACTION_ID; for example CUSTOM_ACTION_ID 3 with entry {CUSTOM_ACTION_ID:
     * 3, database_id: 705} becomes ACTION_ID 705. Another action gets ACTION_ID from the UVHValues
     * row whose PATTERN equals its ACTION_UVH_PATTERN. Each condition's FIELD_UVH_PATTERN becomes
     * FIELD_ID the same way, and the pattern-to-id map is then used for shared links.
     */
    public void modifyActionConfigurationsData(JSONObject corrRule, JSONArray customActions, DataObject uvhDobj) throws Exception{
        Map<String, Long> idByfieldUVHPattern = new HashMap<>();
        Map<String,Object> databaseIdByCustomActionId =getCurrentCustomActionsOrFieldsDetail(customActions, "CUSTOM_ACTION_ID","database_id");

        JSONArray actions =corrRule.getJSONArray("ACTIONS");
       for(int i=0;i<actions.length();i++){
           JSONObject action = actions.getJSONObject(i);
           if(action.getBoolean("IS_CUSTOM_ACTION")){
               // The lookup key is the String form of CUSTOM_ACTION_ID, matching how
               // getCurrentCustomActionsOrFieldsDetail keys its map, so 3 and "3" find the same
               // entry.
               Long actionId = Long.valueOf(databaseIdByCustomActionId.get(String.valueOf(action.get("CUSTOM_ACTION_ID"))).toString());
               action.put("ACTION_ID",actionId);
               action.remove("CUSTOM_ACTION_ID");
           }else{
               Criteria actionUVHcriteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "CorrActionInfo", 0);
               actionUVHcriteria = actionUVHcriteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), action.optString("ACTION_UVH_PATTERN", null), 0));
               Row uvhRow = uvhDobj.getRow("UVHValues", actionUVHcriteria);
               Long actionId = (Long) uvhRow.get("GENVALUES");
               action.put("ACTION_ID", actionId);
               action.remove("ACTION_UVH_PATTERN");
           }
           // The export-only keys IS_CUSTOM_ACTION and DESCRIPTION are dropped before the rule
           // request is built.
           action.remove("IS_CUSTOM_ACTION");
           action.remove("DESCRIPTION");

           JSONArray groups = action.getJSONArray("GROUPS");
           for(int j=0; j<groups.length();j++){
               JSONObject group = groups.getJSONObject(j);
               JSONArray conditions = group.getJSONArray("CONDITIONS");
               for(int k=0;k<conditions.length(); k++){
                   JSONObject condition = conditions.getJSONObject(k);
                   Criteria fieldUVHcriteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "NoSqlIndexFields", 0);
                   fieldUVHcriteria = fieldUVHcriteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), condition.optString("FIELD_UVH_PATTERN", null), 0));
                   Row uvhRow = uvhDobj.getRow("UVHValues", fieldUVHcriteria);
                   Long field_id = (Long) uvhRow.get("GENVALUES");
                   condition.put("FIELD_ID", field_id);
                   // Remembers pattern to field id for modifySharedLinkDetails; a pattern seen in
                   // several conditions resolves to the same UVHValues row each time.
                   idByfieldUVHPattern.put(condition.optString("FIELD_UVH_PATTERN", null), field_id);
                   condition.remove("FIELD_UVH_PATTERN");
               }
           }
       }
        JSONObject sharedLinks = null;
        // SHARED_LINKS is stored as a JSON string, not an object; an absent value or an empty
        // object skips the rewrite.
        String sharedLinksJSONString = corrRule.optString("SHARED_LINKS", null);
        if (sharedLinksJSONString != null) {
            sharedLinks = new JSONObject(sharedLinksJSONString);
        }
        if (sharedLinks != null && sharedLinks.length() != 0) {
            modifySharedLinkDetails(sharedLinks, idByfieldUVHPattern);
        }
    }
    /**
     * Builds a map from String.valueOf(entry[key]) to entry[value] over the entries that have
     * value. An entry that cannot be read is logged and skipped, and a later duplicate key
     * overwrites an earlier one.
     */
    private Map getCurrentCustomActionsOrFieldsDetail(JSONArray customArray, String key, String value){
        Map<String, Object> customActionsOrFieldsDetail = new HashMap<>();
        for (int i = 0; i < customArray.length(); i++) {
            try {
                JSONObject customActionOrField=customArray.getJSONObject(i);
                if(customActionOrField.has(value)) {
                    customActionsOrFieldsDetail.put(String.valueOf(customActionOrField.get(key)), customActionOrField.get(value));
                }
            } catch (JSONException e) {
                logger.log(Level.INFO, "Error occurred while fetching custom actions {0}", e.toString());
            }
        }
        return customActionsOrFieldsDetail;
    }
    /**
     * Deletes, by database_id, each custom action this import created; entries without database_id
     * or marked is_existing_action are left alone. A JSONException stops the loop and is only
     * logged.
     */
    private void deleteUnusedCustomActions(JSONArray customActions){
        try {
            for (int i = 0; i < customActions.length(); i++) {
                JSONObject customActionData = (JSONObject) customActions.get(i);
              if(customActionData.has("database_id") && !customActionData.optBoolean("is_existing_action",false)) {
                JSONObject createReq = new JSONObject();
                createReq.put("ACTION_ID", customActionData.get("database_id"));
                CorrelationConfigHandler.deleteCustomAction(createReq, locale);
              }
            }
        } catch (JSONException e) {
            logger.log(Level.INFO,"Error occurred while deleting custom actions {0}", e.toString());
        }
    }
    /**
     * For each exported custom action, reuses an existing action with identical ACTION_CRITERIA,
     * marking database_id and is_existing_action. Otherwise it creates the action, renaming it on
     * a name clash, and reads its new ACTION_ID back by DISPLAY_NAME. Entries are updated in place
     * so callers see database_id. Any failure deletes the actions created so far and sets status
     * unabletoaddcustomaction.
     */
    private boolean createCustomActions(JSONObject response, JSONArray customActions, Long userId){
        SecureRandom rand = new SecureRandom();
        try {
            DataObject existingCustomActionsDobj = CorrelationUtil.getAllCustomActions();
            for (int i = 0; i < customActions.length(); i++) {
                ResponseBuilder responseBuilder = new ResponseBuilder();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                JSONObject customActionData = (JSONObject) customActions.get(i);
                if (customActionData.has("database_id")) {
                    // The loop ends at the first entry that already has database_id, leaving that
                    // entry and all later ones untouched.
                    break;
                }
                Iterator itr = existingCustomActionsDobj.getRows("CorrActionInfo");
                 while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    long existingCustomActionId = (Long)r.get("ACTION_ID");
                    JSONObject existingCustomActionInfo = CorrelationUtil.getCustomActionInfo(existingCustomActionId);
                    // Criteria strings are compared exactly, and the first existing action with
                    // equal text is reused; names and other settings are not compared.
                    if (customActionData.optString("ACTION_CRITERIA",null).equals(existingCustomActionInfo.optString("ACTION_CRITERIA",null))){
                        customActionData.put("database_id",existingCustomActionId);
                        customActionData.put("is_existing_action",true);
                        break;
                    }
                }
                if(!customActionData.optBoolean("is_existing_action",false)) {
                    if (CorrelationUtil.checkIfActionAvailable(customActionData.optString("ACTION_NAME", null), locale)) {
                        // A taken name gets a random 0 to 9999 suffix, e.g. "Mail Admin" becomes
                        // "Mail Admin_37". The new name is stored on customActionData so the
                        // DISPLAY_NAME lookup below finds it.
                        customActionData.put("ACTION_NAME", customActionData.optString("ACTION_NAME", null) + "_" + String.valueOf(rand.nextInt(10000)));
                    }
                    JSONObject createReq = new JSONObject(String.valueOf(customActionData));
                    // The create handler takes the criteria under CRITERIA. CUSTOM_ACTION_ID is
                    // removed only from the copy; customActionData keeps it for the id mapping.
                    createReq.put("CRITERIA", createReq.optString("ACTION_CRITERIA", null));
                    createReq.remove("ACTION_CRITERIA");
                    createReq.remove("CUSTOM_ACTION_ID");

                    if (!CorrelationConfigHandler.createCustomAction(createReq, userId, locale, responseBuilder)) {
                        deleteUnusedCustomActions(customActions);
                        response.put("status", "unabletoaddcustomaction");
                        return false;
                    }
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
                    selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "*"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"), customActionData.optString("ACTION_NAME", null), 0));
                    DataObject actionDobj = PersistenceDBUtil.getPersistence().get(selectQuery);
                    if (!actionDobj.isEmpty()) {
                        Row row = actionDobj.getRow("CorrActionInfo");
                        customActionData.put("database_id", (Object) row.get("ACTION_ID"));
                    }
                }
            }
            response.put("status","success");
            response.put("custom_actions",customActions);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred during custom action creation {0}", e.toString());
            deleteUnusedCustomActions(customActions);
            try {
                response.put("status", "unabletoaddcustomaction");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * sharedLinks nests action key, then field pattern, then linked action key. Each linked
     * action's field_uvh_pattern is replaced by fieldId, and each field-level key by its field id
     * as a string. Example: {"a1": {"patX": {"a2": {"field_uvh_pattern": "patY"}}}} with patX
     * mapped to 11 and patY to 12 becomes {"a1": {"11": {"a2": {"fieldId": 12}}}}.
     */
    private void modifySharedLinkDetails(JSONObject sharedLinks, Map<String, Long> idByfieldUVHPattern) throws JSONException {

        JSONArray actionKeys = sharedLinks.names();
        for (int i=0; i < actionKeys.length(); i++) {
            String actionKey = actionKeys.optString(i, null);
            JSONObject sharedActions  = sharedLinks.getJSONObject(actionKey);
            JSONArray fieldKeys = sharedActions.names();
            for (int j=0; j < fieldKeys.length(); j++) {
                String fieldKey = fieldKeys.optString(j, null);
                JSONObject sharedFields = sharedActions.getJSONObject(fieldKey);
                JSONArray linkedActionKeys = sharedFields.names();
                for (int k=0; k < linkedActionKeys.length(); k++) {
                    String linkedActionKey = linkedActionKeys.optString(k, null);
                    JSONObject linkedAction = sharedFields.getJSONObject(linkedActionKey);
                    linkedAction.put("fieldId", idByfieldUVHPattern.get(linkedAction.optString("field_uvh_pattern", null)));
                    linkedAction.remove("field_uvh_pattern");
                }
                Long sharedFieldId = idByfieldUVHPattern.get(fieldKey);
                // Re-keying inside the loop works because names() returned a separate array of the
                // original keys.
                sharedActions.put(String.valueOf(sharedFieldId), sharedFields);
                sharedActions.remove(fieldKey);
            }
        }
    }
    /**
     * Pairs each exported table view config with the new rule's config at the same index, so both
     * lists must share an order and the current list must be at least as long. Keeps only the
     * exported fields whose FIELD_NAME exists in the current config, in the current config's
     * order, each given the current FIELD_CONFIG_ID. Example: exported fields A, B against current
     * fields B, C, A give B then A.
     */
    private void modifyTableViewConfigDetails (JSONArray tableViewConfigs, JSONArray modifiedTableViewConfigs, Long corrRuleId) throws Exception {

        JSONArray currentTableViewConfigs = CorrCustomDataHandler.getAllColumns(corrRuleId, locale);


        for (int i = 0; i < tableViewConfigs.length(); i++) {
            JSONObject tableViewConfig = tableViewConfigs.getJSONObject(i);
            JSONArray fields = tableViewConfig.getJSONArray("FIELDS");
            Map preConfFields = new HashMap();
            for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    preConfFields.put(field.optString("FIELD_NAME", null), field);
            }
            JSONObject currentTableViewConfig = currentTableViewConfigs.getJSONObject(i);
            JSONArray currentFields = currentTableViewConfig.getJSONArray("FIELDS");
            JSONObject modifiedTableViewConfig = new JSONObject();
            JSONArray modifiedFields = new JSONArray();
            // Scanning stops once every exported field is matched; exported fields with no current
            // counterpart are dropped.
            for (int j=0; j < currentFields.length() && preConfFields.size() != 0; j++) {
                JSONObject currentField = currentFields.getJSONObject(j);
                if (preConfFields.containsKey(currentField.optString("FIELD_NAME", null))) {
                    JSONObject preConfField = (JSONObject) preConfFields.get(currentField.optString("FIELD_NAME", null));
                    preConfField.put("FIELD_CONFIG_ID", currentField.getLong("FIELD_CONFIG_ID"));
                    modifiedFields.put(preConfField);
                    preConfFields.remove(currentField.optString("FIELD_NAME", null));
                }
            }
            modifiedTableViewConfig.put("FIELDS", modifiedFields);
            // ACTION_CONFIG_ID is taken from the new rule's config, not from the export.
            modifiedTableViewConfig.put("ACTION_CONFIG_ID", currentTableViewConfig.getLong("ACTION_CONFIG_ID"));
            modifiedTableViewConfigs.put(modifiedTableViewConfig);
        }
    }
}

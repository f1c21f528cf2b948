/*
 * Manages session activity providers, each of which pairs an initiator and a terminator
 * correlation rule with a set of linked fields. It also handles their monitor profiles, table-view
 * columns, enable state and per-user report state. Creation gathers every row in one DataObject
 * through populateDatabase, persists it, registers notifications and then loads the provider into
 * ActivityProviderController. Reconfiguration unloads the cached provider and reconfigures both
 * rules through CorrelationConfigHandler. It then asks checkForRuleStructureChange whether the
 * provider must be rebuilt, before updateProviderDatabaseChanges rewrites the stored linked fields
 * that this check reads. Primary-action lookups depend on a UID map that the action-configuration
 * calls fill, so findPrimaryActionID must run after those calls.
 */
package com.calvodex.ela.server.correlation.session.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.export.generators.MultiColumnJRXMLGenerator;
import com.calvodex.ela.server.correlation.config.CorrelationConfigHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.builder.ActivityRuleInitializer;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.info.ActivityProfileInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the only field is the logger, so no state is carried between calls.
 * Public entry points either return true or turn failures into a BaseStatusCode.
 */
public class ActivityConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(ActivityConfigHandler.class.getName());

    /**
     * Checks that the display name is not already used before anything is written.
     * populateDatabase then persists all rows, notification mappings are posted from the same
     * DataObject, and the runtime provider is built from the stored rows and loaded as enabled. A
     * BaseStatusCode raised inside, such as the duplicate-name one, is rethrown unchanged, while
     * any other exception is logged and reported as 7427.
     */
    public static boolean addNewActivityProvider(JSONObject providerConfig, UserAccessResource accessControl, Locale locale) throws DataAccessException, BaseStatusCode {

        DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();

        try{

            // RULE_DATA and RULE_INFO must both be present, because getJSONObject throws otherwise
            // and the caller then receives the generic 7427 code.
            String ruleName = providerConfig.getJSONObject("RULE_DATA").getJSONObject("RULE_INFO").optString("DISPLAY_NAME", null);

            if(ActivityUtil.isRuleNameAlreadyUsed(ruleName, locale)){

                throw BaseStatusCode.getBaseStatusCode(7938);

            }

            // Writes every provider row to the database, so the steps below read the values held
            // in the persisted DataObject.
            populateDatabase(providerConfig, accessControl.getUserID(), locale, dataObject);

            // Runs only after populateDatabase has stored the DataObject, so the
            // CorrNotificationMapping rows it walks are ones that have been persisted.
            handleRuleNotification(dataObject);

            Long profileID = (Long) dataObject.getFirstValue("ActivityRuleProviders", "PROFILE_ID");

            Row providerInfo = dataObject.getFirstRow("ActivityRuleProviders");

            // Builds the in-memory provider from the provider row and its related rows in the same
            // DataObject. That provider is then loaded under the profile taken from the stored
            // PROFILE_ID.
            ActivityProviderInfo activityProviderInfo = ActivityRuleInitializer.initActivityProvider(providerInfo, dataObject);

            ActivityProviderController.load(profileID, activityProviderInfo, CorrelationStatus.ENABLE);

            // The audit records the trimmed name, which is the same form populateDatabase stores
            // in DISPLAY_NAME.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTIVITY, ELATechnicianAuditEntry.AuditActions.ADD,
                    "AUDIT_CREATE_CORRELATION_ACTIVITY", ruleName.trim(), "ads.technician_audit.success.message").commitEntry();

            return true;

        }catch (BaseStatusCode statusCode){

            throw statusCode;

        }
        catch (Exception exp){

            // Any failure that is not a BaseStatusCode, JSON parse errors included, ends here and
            // is collapsed into the single 7427 code.
            LOGGER.log(Level.WARNING, "Error occurred during activity provider creation {0}", exp.getMessage());

            throw BaseStatusCode.getBaseStatusCode(7427);
        }

    }

    /**
     * Runs its checks in a fixed order: the provider must be editable, then the current user must
     * be an admin or the owner of the provider's parent rule. Only then is the runtime provider
     * unloaded, followed by the delete call. The provider row is read before deletion because the
     * audit entry still needs its DISPLAY_NAME afterwards.
     */
    public static boolean deleteProvider(JSONObject requestData) throws BaseStatusCode{

        try{

            if(!ActivityUtil.isEditableActivityProvider(requestData.getLong("PROVIDER_ID"))){

                throw BaseStatusCode.getBaseStatusCode(16388);

            }

            Long profileID = requestData.getLong("PROFILE_ID");
            Long providerID = requestData.getLong("PROVIDER_ID");

            // Looks up exactly one provider by PROVIDER_ID. The parent RULE_ID from this row
            // drives the ownership check below.
            Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0);

            DataObject dobj = PersistenceDBUtil.getPersistence().get("ActivityRuleProviders", criteria);

            Long ruleId = (Long) dobj.getFirstValue("ActivityRuleProviders", "RULE_ID");

            // Uses the user bound to the current request through UserHandler, not an ID supplied
            // in the request body.
            if(!CorrelationUtil.isAdminOrOwner(UserHandler.getUserId(), ruleId)){

                throw BaseStatusCode.getBaseStatusCode(7426);

            }

            // Unloads the running provider before deleting it, so the controller stops using it
            // before its data is removed.
            ActivityProviderController.unload(profileID, providerID);

            ActivityProviderController.delete(profileID, providerID);

            // Reads the name from the row fetched before the delete call, so the audit does not
            // depend on data that has just been removed.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTIVITY, ELATechnicianAuditEntry.AuditActions.DELETE,
                    "AUDIT_DELETE_CORRELATION_ACTIVITY", (String) dobj.getFirstRow("ActivityRuleProviders").get("DISPLAY_NAME"),
                    "ads.technician_audit.success.message").commitEntry();

            return true;

        }catch (BaseStatusCode baseStatusCode){

            throw baseStatusCode;

        }
        catch (Exception exp){

            LOGGER.log(Level.WARNING, "Error occurred during activity provider deletion {0}", exp.getMessage());

            throw BaseStatusCode.getBaseStatusCode(7427);
        }

    }

    /**
     * Applies a batch of on/off flags to ActivitySharedFieldStatus rows keyed by LINKED_FIELD_ID.
     * The requested flags go into a map, only rows matching those IDs are loaded, and only rows
     * whose STATUS differs are marked for update. For example, FIELD_DATA [{ID:5,STATUS:false}]
     * against a stored row 5 with STATUS true produces one update. IDs that have no stored row are
     * ignored because only fetched rows are visited.
     */
    public static boolean updateSearchLinkedFields(JSONObject request) throws BaseStatusCode{

        try{

            JSONArray fieldData = request.getJSONArray("FIELD_DATA");

            Map<Long, Boolean> fieldMap = new HashMap<>();

            for(int i = 0;i < fieldData.length();i++){

                JSONObject entry = fieldData.getJSONObject(i);
                // If an ID appears twice in FIELD_DATA, the later entry overwrites the earlier one
                // in the map.
                fieldMap.put(entry.getLong("ID"), entry.getBoolean("STATUS"));

            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivitySharedFieldStatus"));

            selectQuery.addSelectColumn(Column.getColumn("ActivitySharedFieldStatus", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ActivitySharedFieldStatus", "LINKED_FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ActivitySharedFieldStatus", "STATUS"));

            // Restricts the fetch to the IDs named in the request, so status rows outside the
            // request are never touched.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ActivitySharedFieldStatus", "LINKED_FIELD_ID"), fieldMap.keySet().toArray(), 8));

            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows("ActivitySharedFieldStatus");

            while (iterator.hasNext()){

                Row row = (Row) iterator.next();

                Long id = (Long) row.get("LINKED_FIELD_ID");

                Boolean oldStatus = (Boolean) row.get("STATUS");

                // Each fetched row takes its new value from the request map, keyed by its
                // LINKED_FIELD_ID.
                Boolean newStatus = fieldMap.get(id);

                if(oldStatus != newStatus){

                    row.set("STATUS", newStatus);

                    dataObject.updateRow(row);

                }

            }

            // Database is updated only when there are changes
            if(!dataObject.getOperations().isEmpty()){

                // Persists only when at least one row was marked for update, which avoids a
                // database write for a request that changes nothing.
                PersistenceDBUtil.getPersistence().update(dataObject);

            }else{

                LOGGER.log(Level.FINE, "No changes in shared fields");

            }

            // Returns true whether or not anything changed. Every failure in this method becomes
            // 7427.
            return true;

        }catch (Exception exp){

            LOGGER.log(Level.WARNING, "Error occurred during field update {0}", exp.getMessage());

            throw BaseStatusCode.getBaseStatusCode(7427);

        }

    }

    /**
     * Takes a profile-to-providers map, typically from resolveArray, and applies one status to all
     * listed providers. It collects every provider ID, along with the correlation rule IDs of each
     * provider's initiator, terminator and optional breaker, and switches each provider in the
     * controller. After that it switches all collected rules in one call, persists STATUS,
     * interrupts active sessions and audits the localised names. For example, {10:[1,2]} with no
     * breakers gives four rule IDs and the provider set {1,2}.
     */
    public static boolean enableDisableProviders(Map<Long, List<Long>> activities, CorrelationStatus status, Locale locale) throws BaseStatusCode {

        try{

            // A set is used so that a provider listed under more than one profile is updated and
            // audited only once.
            Set<Long> providerSet = new HashSet<>();
            JSONArray corrRules = new JSONArray();

            for(Map.Entry<Long, List<Long>> data : activities.entrySet()) {

                Long profileID = data.getKey();

                for (Long providerID : data.getValue()) {

                    providerSet.add(providerID);

                    // Reads the provider from the in-memory container, not from the database, so
                    // the provider must already be loaded there.
                    ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(profileID, providerID);

                    corrRules.put(providerInfo.getInitiator().getRuleID());
                    corrRules.put(providerInfo.getTerminator().getRuleID());

                    if(providerInfo.getBreaker() != null){

                        corrRules.put(providerInfo.getBreaker().getRuleID());

                    }

                    // Only ENABLE and DISABLE reach the controller. Any other status still flows
                    // on to the rule, database and session updates below.
                    if(status == CorrelationStatus.ENABLE) {

                        ActivityProviderController.enable(profileID, providerID);

                    } else if(status == CorrelationStatus.DISABLE) {

                        ActivityProviderController.disable(profileID, providerID);

                    }

                }

            }

            // Switches all gathered correlation rules in one batch after every provider has been
            // handled by the controller.
            CorrelationConfigHandler.enableDisableCorrelationRule(corrRules, status, true, locale);

            Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerSet.toArray(), 8);

            // Writes the new status value into STATUS for every collected provider. The same
            // criteria object is reused for the name query below.
            DataBaseReqestProcessor.executeUpdateQuery("ActivityRuleProviders", "STATUS", status.getValue(), criteria, new boolean[]{true});

            // Active sessions are marked interrupted in both directions, enabling as well as
            // disabling.
            ActivityUtil.updateActiveSessionsToInterrupted(providerSet.toArray(new Long[providerSet.size()]));

            SelectQuery selectQuery = new SelectQueryImpl(new Table("ActivityRuleProviders"));

            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME"));
            selectQuery.setCriteria(criteria);

            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);

            Iterator iter = dobj.getRows("ActivityRuleProviders");

            List<String> ruleNames = new ArrayList<>();

            while(iter.hasNext()){

                Row row = (Row) iter.next();

                // The stored DISPLAY_NAME is treated as a resource-bundle key and resolved for the
                // caller's locale before it is audited.
                ruleNames.add(ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME")));

            }

            // A status value of 1 is audited as an enable. Every other value is audited as a
            // disable.
            if(status.getValue().longValue() == 1L){

                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTIVITY, ELATechnicianAuditEntry.AuditActions.ENABLE,
                        "AUDIT_ENABLE_CORRELATION_ACTIVITY", String.join(",", ruleNames), "ads.technician_audit.success.message").commitEntry();

            }else{

                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTIVITY, ELATechnicianAuditEntry.AuditActions.DISABLE,
                        "AUDIT_DISABLE_CORRELATION_ACTIVITY", String.join(",", ruleNames), "ads.technician_audit.success.message").commitEntry();

            }

            LOGGER.log(Level.INFO, "Rule state changed to {0} for providers {1}", new Object[]{status, providerSet});

            return true;

        }catch (Exception exp){

            LOGGER.log(Level.WARNING, "Error occurred during activity provider deletion {0}", exp.getMessage());

            // Every failure, including a provider missing from the container, is reported as
            // 16386.
            throw BaseStatusCode.getBaseStatusCode(16386);

        }

    }

    /**
     * Edits an existing user-defined provider. The request is validated, system-generated
     * providers and users who are neither admin nor owner are rejected with 7426, and the provider
     * is moved to the default profile and unloaded. Both rules' RULE_DATA objects are then filled
     * with their existing rule IDs and reconfigured. The structure check runs before the database
     * rewrite because it compares the request with the linked fields still stored. A
     * BaseStatusCode passes through unchanged and anything else becomes 16386.
     */
    public static boolean reconfigureActivityProvider(JSONObject providerConfig, Locale locale, Long userID) throws BaseStatusCode{

        try{

            DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();

            JSONObject ruleData = providerConfig.getJSONObject("RULE_DATA");

            JSONObject ruleInfo = ruleData.getJSONObject("RULE_INFO");

            // Rejects an empty SHARED_FIELDS list or a trimmed description of 255 or more
            // characters before any lookup or unload takes place.
            validateProviderConfigRequest(ruleData);

            Long providerID = ruleInfo.getLong("PROVIDER_ID");

            DataObject ruleProvider = PersistenceDBUtil.getPersistence().get("ActivityRuleProviders", new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));

            Long ruleId = (Long) ruleProvider.getFirstValue("ActivityRuleProviders", "RULE_ID");

            // IS_SYSTEMGENERATED must hold a Boolean here, because it is unboxed directly and the
            // condition short-circuits before the ownership check.
            if(((Boolean) ruleProvider.getFirstRow("ActivityRuleProviders").get("IS_SYSTEMGENERATED")) || !CorrelationUtil.isAdminOrOwner(userID, ruleId)){

                throw BaseStatusCode.getBaseStatusCode(7426);

            }

            // Resolves the PROFILE_ID of the default activity profile, found by its display-name
            // key. updateProviderDatabaseChanges writes this ID into the provider row, so every
            // edited provider ends up under that profile.
            Long updatedProfileID = CorrelationUtil.getDefaultCategory("ActivityMonitorProfile", "ela.correlation.activity.profile.0.display.name", "PROFILE_ID");

            // Fetched before the unload. This object supplies the existing rule IDs and the
            // current primary action IDs that later steps compare against.
            ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(updatedProfileID, providerID);

            // Temporarily unloading the activity provider
            ActivityProviderController.unload(updatedProfileID, providerID);

            // These JSON objects are changed in place by addProviderRuleInfo, so the
            // reconfiguration calls below see the injected RULE_ID, category, name and report
            // flag.
            JSONObject initiatorJSON = ruleData.getJSONObject("INITIATOR").getJSONObject("RULE_DATA");
            JSONObject terminatorJSON = ruleData.getJSONObject("TERMINATOR").getJSONObject("RULE_DATA");

            addProviderRuleInfo(providerInfo, ActivityRuleType.INITIATOR_RULE, initiatorJSON);
            addProviderRuleInfo(providerInfo, ActivityRuleType.TERMINATOR_RULE, terminatorJSON);

            // Merges the UID maps from both rules. An entry from the terminator overwrites an
            // initiator entry with the same key.
            Map<String, Long> UIDMap = new HashMap<>();

            CorrelationConfigHandler.CorrRuleConfigData initData = CorrelationConfigHandler.reConfigureCorrelationRule(initiatorJSON, locale, userID, true);
            CorrelationConfigHandler.CorrRuleConfigData termData = CorrelationConfigHandler.reConfigureCorrelationRule(terminatorJSON, locale, userID, true);

            UIDMap.putAll(initData.getUidMap());
            UIDMap.putAll(termData.getUidMap());

            // Must run before updateProviderDatabaseChanges, because that method deletes and
            // re-adds the linked-field rows this check reads from the database.
            Boolean isRuleRecreationNeeded = checkForRuleStructureChange(initData, termData, UIDMap, providerInfo, ruleData);

            // Returns true only when an initiator or terminator info row had to be created rather
            // than updated.
            Boolean isPrimaryActionsReconfigured = updateProviderDatabaseChanges(providerInfo, updatedProfileID, ruleData, UIDMap, dataObject);

            // On a rebuild, the provider is re-initialised from the rewritten DataObject. Success
            // histories are cleared if info rows were newly created; otherwise the provider's
            // active sessions are marked interrupted. Without a rebuild, the instance taken from
            // the container is passed on unchanged.
            if(isRuleRecreationNeeded){

                providerInfo = ActivityRuleInitializer.initActivityProvider(dataObject.getFirstRow("ActivityRuleProviders"), dataObject);

                if(providerInfo == null){

                    throw BaseStatusCode.getBaseStatusCode(16386);

                }

                if(isPrimaryActionsReconfigured)
                    ActivityUtil.removeActivitySuccessHistories(providerID);
                else
                    ActivityUtil.updateActiveSessionsToInterrupted(new Long[]{providerID});

            }

            // Called on every successful path, so the controller receives the provider again after
            // the earlier unload, whether it was rebuilt or not.
            ActivityRuleController.postActivityModificationCall(updatedProfileID, providerInfo);

            // Reconfiguration only changes DESCRIPTION and PROFILE_ID, so the display name read
            // before the edit is still the current one.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTIVITY, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_CORRELATION_ACTIVITY", (String) ruleProvider.getFirstRow("ActivityRuleProviders").get("DISPLAY_NAME"),
                    "ads.technician_audit.success.message").commitEntry();

            return true;

        }catch (BaseStatusCode statusCode){

            throw statusCode;

        }
        catch (Exception exp){

            LOGGER.log(Level.WARNING, "Error occurred during activity provider edit {0}", exp.getMessage());

            throw BaseStatusCode.getBaseStatusCode(16386);
        }

    }

    /**
     * Rebuilds a provider after one of its rules' actions changes. It loads all stored provider
     * data, adds the index-field rows for both sides of every linked field, and initialises a
     * fresh provider, failing with 16386 if that returns null. If the changed action is the
     * initiator's or terminator's primary action, success histories are removed; otherwise active
     * sessions are interrupted. For example, with initiator primary 42 and terminator primary 50,
     * action 42 clears histories and action 43 interrupts sessions.
     */
    public static void handleActionChangesRuleReconfiguration(Long providerID, Long actionConfigID) throws Exception {

        DataObject activityDobj = ActivityUtil.getCompleteActivityProviderData(providerID);

        Iterator rowIter = activityDobj.getRows("ActivityRuleLinkedFields");

        // Maps each initiator field to its terminator field. A repeated INIT_FIELD_ID keeps only
        // the last row's terminator field.
        Map<Long, Long> sharedFieldSet = new HashMap<>();

        while (rowIter.hasNext()) {

            Row sharedFieldRow = (Row) rowIter.next();

            sharedFieldSet.put((Long) sharedFieldRow.get("INIT_FIELD_ID"), (Long) sharedFieldRow.get("TERM_FIELD_ID"));

        }

        // The same NoSqlIndexFields table is fetched under two aliases, initiator fields under one
        // and terminator fields under the other, so both sets can sit in one DataObject.
        activityDobj.merge(fetchSharedFieldData("NoSqlIndexFields_INIT", sharedFieldSet.keySet()));

        activityDobj.merge(fetchSharedFieldData("NoSqlIndexFields_TERN", sharedFieldSet.values()));

        boolean isPrimaryActionsReconfigured = false;

        ActivityProviderInfo providerInfo = ActivityRuleInitializer.initActivityProvider(activityDobj.getFirstRow("ActivityRuleProviders"), activityDobj);

        if(providerInfo == null){

            throw BaseStatusCode.getBaseStatusCode(16386);

        }

        // The initiator is checked first. The terminator is only checked when the initiator did
        // not match, and a missing info table simply counts as no match.
        if(activityDobj.containsTable("ActivityInitiatorInfo")){

            Row initiatorInfo = activityDobj.getFirstRow("ActivityInitiatorInfo");

            if(actionConfigID.compareTo((Long) initiatorInfo.get("PRIMARY_ACTIONID")) == 0)
                isPrimaryActionsReconfigured = true;

        }

        if(!isPrimaryActionsReconfigured){

            if(activityDobj.containsTable("ActivityTerminatorInfo")){

                Row terminatorInfo = activityDobj.getFirstRow("ActivityTerminatorInfo");

                if(actionConfigID.compareTo((Long) terminatorInfo.get("PRIMARY_ACTIONID")) == 0)
                    isPrimaryActionsReconfigured = true;

            }

        }

        if(isPrimaryActionsReconfigured)
            ActivityUtil.removeActivitySuccessHistories(providerID);
        else
            ActivityUtil.updateActiveSessionsToInterrupted(new Long[]{providerID});

        // Uses the PROFILE_ID stored on the provider row, not a value passed in by the caller.
        ActivityRuleController.postActivityModificationCall((Long) activityDobj.getFirstRow("ActivityRuleProviders").get("PROFILE_ID"), providerInfo);

    }

    /**
     * Decides whether a reconfigured provider must be rebuilt, returning true at the first reason
     * found. The reasons are checked in this order: a deleted action, a newly added action, a
     * change in the linked-field pairs, and a change in either primary action's config ID. Missing
     * stored linked fields raise 7427. Any other exception is logged and treated as a change, so
     * an uncertain result leads to a rebuild rather than a failure.
     */
    private static boolean checkForRuleStructureChange(CorrelationConfigHandler.CorrRuleConfigData initData, CorrelationConfigHandler.CorrRuleConfigData termData,
                                                       Map<String, Long> uidMap, ActivityProviderInfo providerInfo, JSONObject request) throws DataAccessException, JSONException, BaseStatusCode {

        try{

            Long providerID = providerInfo.getID();

            // If any actions are deleted then we need to rebuild the provider rules
            if(!initData.getDeletedActionIDSet().isEmpty() || !termData.getDeletedActionIDSet().isEmpty()){

                LOGGER.log(Level.INFO, "Some actions deleted for provider {0}", providerID);

                return true;

            }

            // A non-numeric UID map key means a new action has been added
            if(!uidMap.keySet().stream().allMatch(NumberUtils::isNumber)){

                // Keys of existing actions are numeric config IDs, while newly added actions are
                // keyed by their UID strings. For example, keys {"12","15"} pass, and one
                // non-numeric UID key returns true here.
                LOGGER.log(Level.INFO, "New actions are added for provider {0}", providerID);

                return true;
            }

            Map<Long, Long> currentSharedList = new HashMap<>();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleLinkedFields"));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleLinkedFields", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleLinkedFields", "PROVIDER_ID"), providerInfo.getID(), 0));

            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

            // A provider is expected to have at least one linked field. If none is stored, 7427 is
            // raised and then passed out unchanged by the BaseStatusCode catch.
            if (dataObject.containsTable("ActivityRuleLinkedFields")) {

                Iterator iterator = dataObject.getRows("ActivityRuleLinkedFields");

                while ((iterator.hasNext())) {

                    Row linkedFields = (Row) iterator.next();

                    currentSharedList.put((Long) linkedFields.get("INIT_FIELD_ID"), (Long) linkedFields.get("TERM_FIELD_ID"));

                }

            }else {

                throw BaseStatusCode.getBaseStatusCode(7427);

            }

            Map<Long, Long> newSharedFieldList = new HashMap<>();

            // The request pairs go into a map, so a repeated INIT_FIELD_ID counts once, which can
            // make the sizes differ.
            JSONArray jsonArray = request.getJSONArray("SHARED_FIELDS");

            for(int i=0;i<jsonArray.length();i++){

                JSONObject sharedFieldEntry = jsonArray.getJSONObject(i);
                Long initField = sharedFieldEntry.getLong("INIT_FIELD_ID");
                Long termField = sharedFieldEntry.getLong("TERM_FIELD_ID");

                newSharedFieldList.put(initField, termField);

            }

            // Determine if the new shared field list is different from the existing one
            if(newSharedFieldList.size() != currentSharedList.size()){

                LOGGER.log(Level.FINER, "Linked fields are changed for provider {0}", providerID);

                return true;

            }else{

                // Checking for individual entries in linked field data
                for(Long key : currentSharedList.keySet()){

                    // Compares each stored pair with the request. For example, stored {100→200,
                    // 101→201} against requested {100→200, 101→202} has equal sizes, but key 101
                    // differs, so the result is true.
                    if(!newSharedFieldList.containsKey(key) || newSharedFieldList.get(key).compareTo(currentSharedList.get(key)) != 0){

                        LOGGER.log(Level.FINER, "Linked fields are changed for provider {0}", providerID);

                        return true;

                    }

                }

            }

            // Resolves the requested primary actions in the same way they are stored, so the
            // comparison with the in-memory provider is between config IDs.
            Long initPActionConfigID = findPrimaryActionID(uidMap, request.getJSONObject("INITIATOR").getJSONObject("RULE_DATA").getJSONArray("ACTIONS"));
            Long termPActionConfigID = findPrimaryActionID(uidMap, request.getJSONObject("TERMINATOR").getJSONObject("RULE_DATA").getJSONArray("ACTIONS"));

            if(providerInfo.getInitiator().getPrimaryActionID().compareTo(initPActionConfigID) != 0 ||
                    providerInfo.getTerminator().getPrimaryActionID().compareTo(termPActionConfigID) != 0){

                LOGGER.log(Level.FINER, "Primary action changed for provider {0}", providerID);

                return true;
            }

            LOGGER.log(Level.FINER, "No structure change for activity rule for provider {0}", providerID);

            // If none returns, it implies there is no structural change
            return false;

        }catch (BaseStatusCode baseStatusCode){

            throw baseStatusCode;

        }
        catch (Exception exp){

            // The full exception is logged at INFO, and true is returned so the caller rebuilds
            // the provider.
            LOGGER.log(Level.INFO, "Error occurred during rule edit {0}", exp);

            return true;

        }

    }

    // Update the provider database information
    private static boolean updateProviderDatabaseChanges(ActivityProviderInfo provider, Long updatedProfileID, JSONObject ruleData,
                                                         Map<String, Long> uidMap, DataObject dataObject) throws DataAccessException, JSONException, BaseStatusCode {

        // Becomes true only when an initiator or terminator info row is created instead of
        // updated.
        boolean isRefreshNeeded = false;

        // The incoming DataObject is empty. Merging the stored provider data lets the row updates
        // and deletions below act on existing records.
        dataObject.merge(ActivityUtil.getCompleteActivityProviderData(provider.getID()));

        Row ruleProvider = dataObject.getFirstRow("ActivityRuleProviders");
        JSONObject ruleInfo = ruleData.getJSONObject("RULE_INFO");
        JSONObject initData = ruleData.getJSONObject("INITIATOR");
        JSONObject termData = ruleData.getJSONObject("TERMINATOR");

        // Raises 16385 when no provider row was loaded, before any change is made.
        if(ruleProvider == null){

            throw BaseStatusCode.getBaseStatusCode(16385);

        }

        String description = ruleInfo.optString("DESCRIPTION", "");

        // Checks the raw description, while validateProviderConfigRequest checks the trimmed form.
        if(description.length() >= 255){

            throw BaseStatusCode.getBaseStatusCode(16393);

        }

        ruleProvider.set("DESCRIPTION", description);
        ruleProvider.set("PROFILE_ID", updatedProfileID);

        dataObject.updateRow(ruleProvider);

        Long initPrimaryActionConfigID = findPrimaryActionID(uidMap, initData.getJSONObject("RULE_DATA").getJSONArray("ACTIONS"));

        // An existing initiator info row only gets its primary action ID updated. A missing one is
        // created using the IDs held in the in-memory provider.
        if(dataObject.containsTable("ActivityInitiatorInfo")){

            Row initiatorInfo = dataObject.getFirstRow("ActivityInitiatorInfo");

            initiatorInfo.set("PRIMARY_ACTIONID", initPrimaryActionConfigID);

            dataObject.updateRow(initiatorInfo);

        }else {

            isRefreshNeeded = true;

            Row initiatorInfo = new Row("ActivityInitiatorInfo");
            initiatorInfo.set("INITIATOR_ID", provider.getInitiator().getID());
            initiatorInfo.set("PROVIDER_ID", provider.getID());
            initiatorInfo.set("RULE_ID", provider.getInitiator().getRuleID());
            initiatorInfo.set("PRIMARY_ACTIONID", initPrimaryActionConfigID);

            dataObject.addRow(initiatorInfo);
        }

        Long termPrimaryActionConfigID = findPrimaryActionID(uidMap, termData.getJSONObject("RULE_DATA").getJSONArray("ACTIONS"));

        if(dataObject.containsTable("ActivityTerminatorInfo")){

            Row terminatorInfo = dataObject.getFirstRow("ActivityTerminatorInfo");

            terminatorInfo.set("PRIMARY_ACTIONID", termPrimaryActionConfigID);

            dataObject.updateRow(terminatorInfo);

        }else{

            isRefreshNeeded = true;

            Row terminatorInfo = new Row("ActivityTerminatorInfo");
            terminatorInfo.set("TERMINATOR_ID", provider.getTerminator().getID());
            terminatorInfo.set("PROVIDER_ID", provider.getID());
            terminatorInfo.set("RULE_ID", provider.getTerminator().getRuleID());
            terminatorInfo.set("PRIMARY_ACTIONID", termPrimaryActionConfigID);

            dataObject.addRow(terminatorInfo);

        }

        // Replaces every linked-field and table-view row of this provider wholesale instead of
        // comparing them. New status rows are added for each pair and default to enabled.
        dataObject.deleteRows("ActivityRuleLinkedFields", new Criteria(Column.getColumn("ActivityRuleLinkedFields", "PROVIDER_ID"), provider.getID(), 0));

        dataObject.deleteRows("ActivityTableViewConfig", new Criteria(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID"), provider.getID(), 0));

        JSONArray jsonArray = ruleData.getJSONArray("SHARED_FIELDS");

        Map<Long, Long> sharedFieldSet = new HashMap<>();

        for(int i=0;i<jsonArray.length();i++){

            Row linkedField = new Row("ActivityRuleLinkedFields");
            JSONObject sharedFieldEntry = jsonArray.getJSONObject(i);
            Long initField = sharedFieldEntry.getLong("INIT_FIELD_ID");
            Long termField = sharedFieldEntry.getLong("TERM_FIELD_ID");
            linkedField.set("PROVIDER_ID", provider.getID());
            linkedField.set("INIT_FIELD_ID", sharedFieldEntry.getLong("INIT_FIELD_ID"));
            linkedField.set("TERM_FIELD_ID", sharedFieldEntry.getLong("TERM_FIELD_ID"));

            dataObject.addRow(linkedField);

            // Basically, we are adding search fields enabled as default
            Row activitySharedFieldStatus = new Row("ActivitySharedFieldStatus");
            // Links the status row to the linked-field row just created, through the
            // LINKED_FIELD_ID value that row holds.
            activitySharedFieldStatus.set("LINKED_FIELD_ID", linkedField.get("LINKED_FIELD_ID"));
            activitySharedFieldStatus.set("STATUS", Boolean.TRUE);

            dataObject.addRow(activitySharedFieldStatus);

            sharedFieldSet.put(initField, termField);

        }

        // The first update stores the provider, info and linked-field changes. The table-view rows
        // are built afterwards and written by a second update.
        PersistenceDBUtil.getPersistence().update(dataObject);

        dataObject.merge(fetchSharedFieldData("NoSqlIndexFields_INIT", sharedFieldSet.keySet()));

        dataObject.merge(fetchSharedFieldData("NoSqlIndexFields_TERN", sharedFieldSet.values()));

        // Uses the initiator RULE_ID injected by addProviderRuleInfo and the PRIMARY_ACTION_ID
        // from the INITIATOR object, not the resolved config ID.
        DataObject tableData = addActivityTableViewData(dataObject, sharedFieldSet, initData.getJSONObject("RULE_DATA").getLong("RULE_ID"), ruleInfo.getLong("PROVIDER_ID"), initData.getLong("PRIMARY_ACTION_ID"));

        PersistenceDBUtil.getPersistence().update(tableData);

        // Forms the cache key for this provider's activity table, for example provider 7 gives
        // "Table:204_Rule:7".
        String uniqueTableName = "Table:204_Rule:" + provider.getID();

        // A failure to drop the structure cache is only logged, and the report template cache is
        // still cleared after it.
        try{

            ClientTableStructureHandler.removeTableStructureFromCache(uniqueTableName);

        }catch (BaseStatusCode baseStatusCode){

            LOGGER.log(Level.INFO, "Unable to remove cache");

        }

        MultiColumnJRXMLGenerator.removeJRXMLCache(uniqueTableName);

        return isRefreshNeeded;

    }

    /**
     * Creates an enabled profile row and persists it. The PROFILE_ID is then read back from the
     * DataObject and registered with the in-memory container as enabled. Any failure becomes
     * 16386.
     */
    public static boolean addNewActivityProfile(JSONObject requestData) throws BaseStatusCode {

        try{

            DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();

            Row activityProfile = new Row("ActivityMonitorProfile");

            activityProfile.set("DISPLAY_NAME", requestData.optString("DISPLAY_NAME", null));
            activityProfile.set("DESCRIPTION", requestData.optString("DISPLAY_NAME"));
            activityProfile.set("IS_EDITABLE", Boolean.TRUE);
            activityProfile.set("IS_SYSTEMGENERATED", Boolean.TRUE);
            activityProfile.set("STATUS", 1L);

            dataObject.addRow(activityProfile);

            PersistenceDBUtil.getPersistence().update(dataObject);

            // Read after the update, so the ID is the one that was persisted.
            Long profileID = (Long) dataObject.getFirstRow("ActivityMonitorProfile").get("PROFILE_ID");

            ActivityProfileInfo profileInfo = new ActivityProfileInfo(profileID);

            ActivityProfileContainer.load(profileInfo, CorrelationStatus.ENABLE);

            return true;

        }catch (Exception exp){

            LOGGER.log(Level.WARNING, "Error occurred during activity provider deletion {0}", exp.getMessage());

            throw BaseStatusCode.getBaseStatusCode(16386);
        }

    }

    /**
     * Builds every row of a new provider into the caller's DataObject and stores them with one
     * update at the end. The rows include both rules, a parent rule row, the provider row,
     * initiator and terminator info, linked fields with enabled status rows, and table-view
     * columns. Validation runs before any row is added.
     */
    private static void populateDatabase(JSONObject providerConfig, Long userID, Locale locale, DataObject dataObject) throws BaseStatusCode, JSONException, DataAccessException {

        JSONObject ruleData = providerConfig.getJSONObject("RULE_DATA");
        JSONObject ruleInfo = ruleData.getJSONObject("RULE_INFO");

        Long defaultRuleCategory = ActivityUtil.getDefaultActivityRuleCategory();

        JSONObject initiatorJSON = ruleData.getJSONObject("INITIATOR");
        JSONObject terminatorJSON = ruleData.getJSONObject("TERMINATOR");

        validateProviderConfigRequest(ruleData);

        // A single map is shared by both rules and filled while their actions are configured.
        // Primary-action lookups therefore have to wait until both rules have been added.
        Map<String, Long> uidMap = new HashMap<>();

        Object initiatorRuleID = addNewActivityRule(initiatorJSON.getJSONObject("RULE_DATA"), userID, defaultRuleCategory, uidMap, dataObject);
        Object terminatorRuleID = addNewActivityRule(terminatorJSON.getJSONObject("RULE_DATA"), userID, defaultRuleCategory, uidMap, dataObject);

        // Adding Correlation Rule Info data
        Row corrRuleInfo = new Row("CorrRuleInfo");

        corrRuleInfo.set("CATEGORY_ID", defaultRuleCategory);
        corrRuleInfo.set("AUTHOR", userID);
        // The parent rule gets a random UUID as its display name. The user-facing name is kept on
        // the provider row.
        corrRuleInfo.set("RULE_DISPLAY_NAME", UUID.randomUUID().toString());
        corrRuleInfo.set("IS_EDITABLE", Boolean.TRUE);
        corrRuleInfo.set("IS_SYSTEMGENERATED",  Boolean.FALSE);
        corrRuleInfo.set("STATUS", CorrelationStatus.ENABLE.getValue());
        corrRuleInfo.set("TYPE", 2);

        dataObject.addRow(corrRuleInfo);

        // Passes the parent rule's RULE_ID, so user/rule exclusion rows refer to the parent rule,
        // not the initiator or terminator rules.
        CorrelationUtil.addUserAndRulesForOmitted(dataObject, userID, corrRuleInfo.get("RULE_ID"));

        Long profileID = ActivityUtil.getDefaultActivityProfileID();

        // Trimmed to match the form checked by validateProviderConfigRequest.
        String description = ruleInfo.optString("DESCRIPTION").trim();

        Row providerInfo = new Row("ActivityRuleProviders");

        // Every new provider is placed in the default activity profile, whatever the request
        // contains.
        providerInfo.set("PROFILE_ID", profileID);
        providerInfo.set("DISPLAY_NAME", ruleInfo.optString("DISPLAY_NAME", null).trim());
        providerInfo.set("DESCRIPTION", description);
        providerInfo.set("IS_EDITABLE", Boolean.TRUE);
        providerInfo.set("IS_SYSTEMGENERATED",  Boolean.FALSE);
        providerInfo.set("STATUS", CorrelationStatus.ENABLE.getValue());
        providerInfo.set("RULE_ID", corrRuleInfo.get("RULE_ID"));

        dataObject.addRow(providerInfo);

        // The UID map is complete at this point, so the UIDs of new primary actions can be
        // resolved to config IDs.
        Long initPrimaryActionConfigID = findPrimaryActionID(uidMap, initiatorJSON.getJSONObject("RULE_DATA").getJSONArray("ACTIONS"));
        Long termPrimaryActionConfigID = findPrimaryActionID(uidMap, terminatorJSON.getJSONObject("RULE_DATA").getJSONArray("ACTIONS"));

        Row initiatorInfo = new Row("ActivityInitiatorInfo");

        // Info and linked-field rows copy PROVIDER_ID from the provider row in the same
        // DataObject, so all of them are stored together by the final update.
        initiatorInfo.set("PROVIDER_ID", providerInfo.get("PROVIDER_ID"));
        initiatorInfo.set("RULE_ID", initiatorRuleID);
        initiatorInfo.set("PRIMARY_ACTIONID", initPrimaryActionConfigID);

        dataObject.addRow(initiatorInfo);

        Row terminatorInfo = new Row("ActivityTerminatorInfo");

        terminatorInfo.set("PROVIDER_ID", providerInfo.get("PROVIDER_ID"));
        terminatorInfo.set("RULE_ID", terminatorRuleID);
        terminatorInfo.set("PRIMARY_ACTIONID", termPrimaryActionConfigID);

        dataObject.addRow(terminatorInfo);

        JSONArray jsonArray = ruleData.getJSONArray("SHARED_FIELDS");

        Map<Long, Long> sharedFieldSet = new HashMap<>();

        for(int i=0;i<jsonArray.length();i++){

            Row linkedField = new Row("ActivityRuleLinkedFields");
            JSONObject sharedFieldEntry = jsonArray.getJSONObject(i);
            Long initField = sharedFieldEntry.getLong("INIT_FIELD_ID");
            Long termField = sharedFieldEntry.getLong("TERM_FIELD_ID");
            linkedField.set("PROVIDER_ID", providerInfo.get("PROVIDER_ID"));
            linkedField.set("INIT_FIELD_ID", sharedFieldEntry.getLong("INIT_FIELD_ID"));
            linkedField.set("TERM_FIELD_ID", sharedFieldEntry.getLong("TERM_FIELD_ID"));

            dataObject.addRow(linkedField);

            // Basically, we are adding search fields enabled as default
            Row activitySharedFieldStatus = new Row("ActivitySharedFieldStatus");
            activitySharedFieldStatus.set("LINKED_FIELD_ID", linkedField.get("LINKED_FIELD_ID"));
            activitySharedFieldStatus.set("STATUS", Boolean.TRUE);

            dataObject.addRow(activitySharedFieldStatus);

            sharedFieldSet.put(initField, termField);

        }

        // Loads the index-field rows for both sides of the links, which addActivityTableViewData
        // reads from this DataObject.
        dataObject.merge(fetchSharedFieldData("NoSqlIndexFields_INIT", sharedFieldSet.keySet()));

        dataObject.merge(fetchSharedFieldData("NoSqlIndexFields_TERN", sharedFieldSet.values()));

        // The table-view rows come back in their own DataObject and are merged in here, so the
        // single update below stores them with everything else.
        dataObject.merge(addActivityTableViewData(dataObject, sharedFieldSet, initiatorRuleID, providerInfo.get("PROVIDER_ID"), initiatorJSON.getLong("PRIMARY_ACTION_ID")));

        PersistenceDBUtil.getPersistence().update(dataObject);

    }

    // Existing actions carry CONFIG_ID; new ones are resolved through the UID map
    private static Long findPrimaryActionID(Map<String, Long> uidMap, JSONArray actionData) throws JSONException, BaseStatusCode {

        // Returns the first action flagged IS_PRIMARY, and later primaries are ignored. An
        // existing action gives its CONFIG_ID; a new one is looked up by ACTION_UID and gives null
        // if that UID is not in the map. For example, [{IS_PRIMARY:false}, {IS_PRIMARY:true,
        // ACTION_UID:"u1"}] with {"u1":77} yields 77. Each entry checked needs an IS_PRIMARY
        // boolean, otherwise getBoolean throws.
        for(int i=0;i<actionData.length();i++){

            JSONObject entry = (JSONObject) actionData.get(i);

            if(entry.getBoolean("IS_PRIMARY")){

                if(entry.has("CONFIG_ID")){

                    return entry.getLong("CONFIG_ID");

                }else{

                    String uid = entry.optString("ACTION_UID", null);

                    return uidMap.get(uid);

                }

            }

        }

        // Primary action need to be mandatory configured
        throw BaseStatusCode.getBaseStatusCode(7427);

    }

    /**
     * Returns a profile ID: the given ID if present, otherwise the profile found by the fixed
     * default-profile key. When that lookup returns -1, a new profile row named from NAME is added
     * to the caller's DataObject, but it is not persisted here. A request with neither ID nor NAME
     * raises 7427.
     */
    private static Long updateProfile(JSONObject profileData, Locale locale, DataObject dataObject) throws Exception {

        Long profileID;

        if(profileData.has("ID")){

            profileID = profileData.getLong("ID");

        }else{

            if(profileData.has("NAME")){

                String profileName = profileData.optString("NAME", null).trim();

                Long returnedVal = ActivityUtil.getProfileIDIfAvailable("ela.correlation.activity.profile.0.display.name", locale);

                if(returnedVal == -1){

                    Row activityProfile = new Row("ActivityMonitorProfile");

                    activityProfile.set("DISPLAY_NAME", profileName);
                    activityProfile.set("IS_EDITABLE", Boolean.TRUE);
                    activityProfile.set("IS_SYSTEMGENERATED", Boolean.FALSE);
                    activityProfile.set("STATUS", 1L);

                    // Generates PROFILE_ID on the row up front, so the ID can be returned before
                    // the caller persists the DataObject.
                    DataAccess.generateValues(activityProfile);

                    profileID = (Long) activityProfile.get("PROFILE_ID");

                    dataObject.addRow(activityProfile);

                }else{

                    profileID = returnedVal;

                }

            }else{

                throw BaseStatusCode.getBaseStatusCode(7427);

            }

        }

        return profileID;

    }

    /**
     * Creates one ActivityTableViewConfig row for each initiator-side linked field and returns
     * these rows in a separate DataObject. Each row points at the initiator's configured action
     * and at a condition-field row. If no condition-field row exists, one is built from the
     * NoSqlIndexFields_INIT data and added to the caller's DataObject. For example, four fields
     * get display orders 0 to 3 with visibility true, true, true, false. HashMap iteration decides
     * which field gets which order.
     */
    private static DataObject addActivityTableViewData(DataObject dataObject, Map<Long, Long> sharedFieldSet, Object initiatorRuleID, Object providerID, Long actionID) throws DataAccessException {

        int count = 0;

        DataObject toInsert = PersistenceDBUtil.getPersistence().constructDataObject();

        // Fetches the condition-field rows that already exist for this action and these initiator
        // fields, so they can be reused rather than duplicated.
        DataObject actionInfo = fetchActionData(actionID, sharedFieldSet);

        // The configured-action rows are loaded by rule only when the caller's DataObject does not
        // already hold them.
        if(!dataObject.containsTable("CorrConfiguredActions")){

            dataObject.merge(fetchActionData(initiatorRuleID));

        }

        for(Long field : sharedFieldSet.keySet()) {

            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), initiatorRuleID, 0)
                    .and(new Criteria(Column.getColumn("CorrConfiguredActions", "ACTION_ID"), actionID, 0));

            Row configAction = dataObject.getRow("CorrConfiguredActions", criteria);

            criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, 0)
                    .and(new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"), field, 0));

            // A null result means this field has no condition row for the action yet, which
            // selects the branch that creates one.
            Row actionCondnFields = actionInfo.getRow("CorrActionCondnFields", criteria);

            criteria = new Criteria(Column.getColumn("NoSqlIndexFields_INIT", "FIELD_ID"), field, 0);

            Row indexField = dataObject.getRow("NoSqlIndexFields_INIT", criteria);

            Row tableViewConfig = new Row("ActivityTableViewConfig");

            tableViewConfig.set("PROVIDER_ID", providerID);
            tableViewConfig.set("RULE_ID", initiatorRuleID);
            tableViewConfig.set("ACTION_CONFIG_ID", configAction.get("CONFIG_ID"));

            if(actionCondnFields != null){

                tableViewConfig.set("FIELD_CONFIG_ID", actionCondnFields.get("FIELD_CONFIG_ID"));

            }else{

                Row condnFieldsRow = new Row("CorrActionCondnFields");

                condnFieldsRow.set("ACTION_ID", configAction.get("ACTION_ID"));
                condnFieldsRow.set("CONDN_FIELD_ID", indexField.get("FIELD_ID"));
                condnFieldsRow.set("FIELD_INPUTTYPE", 0);

                // When custom comparison is allowed, the new condition field also allows
                // table-column, shared-action and unique-action use.
                if((Boolean) indexField.get("CUSTOM_COMPARISON_ALLOWED")){

                    condnFieldsRow.set("TABLECOLUMN_ALLOWED", true);
                    condnFieldsRow.set("SHAREDACTION_ALLOWED", true);
                    condnFieldsRow.set("UNIQUEACTION_ALLOWED", true);

                }

                if(indexField.get("DATA_HANDLER_METHOD") != null) {

                    condnFieldsRow.set("DATA_HANDLER_METHOD", indexField.get("DATA_HANDLER_METHOD"));

                }

                if(indexField.get("IS_NUMERIC") != null) {

                    condnFieldsRow.set("IS_NUMERIC", indexField.get("IS_NUMERIC"));

                }

                condnFieldsRow.set("DISPLAY_NAME", indexField.get("FIELD_DISPLAY_NAME"));

                dataObject.addRow(condnFieldsRow);

                tableViewConfig.set("FIELD_CONFIG_ID", condnFieldsRow.get("FIELD_CONFIG_ID"));

            }

            tableViewConfig.set("DISPLAY_NAME", indexField.get("FIELD_DISPLAY_NAME"));
            tableViewConfig.set("DISPLAY_TYPE", 0);
            tableViewConfig.set("DISPLAY_ORDER", count);
            tableViewConfig.set("IS_RESOLVED", Boolean.TRUE);
            // Only the first three columns start as visible; updateSelectedCols can change
            // VISIBILITY later.
            tableViewConfig.set("VISIBILITY", count < 3 ? Boolean.TRUE : Boolean.FALSE);

            toInsert.addRow(tableViewConfig);

            count++;

        }

        return toInsert;

    }

    /**
     * Queries NoSqlIndexFields under the given alias, selecting exactly the columns
     * addActivityTableViewData reads. The alias keeps the initiator and terminator result sets
     * apart when both are merged into one DataObject.
     */
    private static DataObject fetchSharedFieldData(String tableName, Collection<Long> initFields) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NoSqlIndexFields", tableName));

        selectQuery.addSelectColumn(Column.getColumn(tableName, "FIELD_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "FIELD_INDEX_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "FIELD_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "CUSTOM_COMPARISON_ALLOWED"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "DATA_HANDLER_METHOD"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "IS_NUMERIC"));

        selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "FIELD_ID"), initFields.toArray(), 8));

        return PersistenceDBUtil.getPersistence().get(selectQuery);

    }

    /**
     * Only the map keys, which are the initiator fields, are used to filter condition-field rows
     * for the action.
     */
    private static DataObject fetchActionData(Long actionID, Map<Long, Long> fieldIDs) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionCondnFields"));

        selectQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "ACTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));

        Criteria criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, 0)
                .and(new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"), fieldIDs.keySet().toArray(), 8));

        selectQuery.setCriteria(criteria);

        return PersistenceDBUtil.getPersistence().get(selectQuery);

    }

    /**
     * Fetches the configured actions of a single rule, giving addActivityTableViewData the
     * CONFIG_ID for each action.
     */
    private static DataObject fetchActionData(Object ruleID) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));

        selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));

        Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, 0);

        selectQuery.setCriteria(criteria);

        return PersistenceDBUtil.getPersistence().get(selectQuery);

    }

    /**
     * Same columns as the single-rule fetch, but filtered against an array of rule IDs.
     */
    private static DataObject fetchConfiguredActionData(Object[] dependentRules) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));

        selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), dependentRules, 8));

        return PersistenceDBUtil.getPersistence().get(selectQuery);

    }

    /**
     * Builds one rule in its own DataObject. It adds a rule row with a random UUID name, fills the
     * actions (which also fills the UID map), adds alert notification data, and then appends
     * everything to the caller's DataObject. The RULE_ID read from that DataObject is returned.
     * Any exception becomes 7427.
     */
    private static Object addNewActivityRule(JSONObject jsonObject, Long userID, Long dCategory, Map<String, Long> uidMap, DataObject dataObject) throws BaseStatusCode{

        try{

            JSONObject sharedLinkConfig = null;

            String ruleName = UUID.randomUUID().toString();

            Row ruleInfo = new Row("CorrRuleInfo");

            ruleInfo.set("CATEGORY_ID", dCategory);
            ruleInfo.set("AUTHOR", userID);
            ruleInfo.set("RULE_DISPLAY_NAME", ruleName);
            ruleInfo.set("DESCRIPTION", "Session Activity Rule");
            ruleInfo.set("IS_EDITABLE", Boolean.TRUE);
            ruleInfo.set("IS_SYSTEMGENERATED", Boolean.FALSE);
            ruleInfo.set("STATUS", CorrelationStatus.ENABLE.getValue());
            ruleInfo.set("TYPE", 2);

            DataObject dobj = DataAccess.constructDataObject();

            dobj.addRow(ruleInfo);

            JSONArray actionConfig = jsonObject.getJSONArray("ACTIONS");
            // SHARED_LINKS arrives as a JSON string, not an object, and is parsed only when
            // present.
            String sharedLinksJSONString = jsonObject.optString("SHARED_LINKS", null);

            if(sharedLinksJSONString != null){
                sharedLinkConfig = new JSONObject(sharedLinksJSONString);
            }

            DataObject fieldConditionDobj = CorrelationUtil.getCompleteFieldData();

            CorrelationConfigHandler.fillActionConfigurations(actionConfig, sharedLinkConfig, uidMap, ruleInfo, dobj, fieldConditionDobj);

            // Passes the rule's own name, the author and the new RULE_ID, so the notification rows
            // belong to this rule. handleRuleNotification later walks these rows.
            CorrelationConfigHandler.fillAlertNotificationInfo(ruleName, userID, -1003L, ruleInfo.get("RULE_ID"), dobj);

            dataObject.append(dobj);

            return dobj.getFirstValue("CorrRuleInfo", "RULE_ID");

        }catch (Exception baseStatusCode){

            throw BaseStatusCode.getBaseStatusCode(7427);

        }

    }

    private static void addProviderRuleInfo(ActivityProviderInfo providerInfo, ActivityRuleType ruleType, JSONObject ruleData) throws JSONException, DataAccessException {

        // Prepares the RULE_DATA for reconfiguration: reports disabled, the existing rule ID of
        // the chosen side, the default activity category, and a fresh random rule name.
        ruleData.put("REPORT_ENABLED", false);

        ruleData.put("RULE_ID", ruleType == ActivityRuleType.INITIATOR_RULE ? providerInfo.getInitiator().getRuleID()
                : providerInfo.getTerminator().getRuleID());

        JSONObject category = new JSONObject();

        category.put("ID", ActivityUtil.getDefaultActivityRuleCategory());

        ruleData.put("CATEGORY", category);
        ruleData.put("RULE_NAME", UUID.randomUUID().toString());

    }

    /**
     * Looks up a CONFIG_ID for a rule and action pair within an already loaded DataObject, without
     * querying the database.
     */
    private static Object getActionConfigID(Object ruleID, Object actionID, DataObject dataObject) throws DataAccessException {

        Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "ACTION_ID"), actionID, 0);

        criteria = criteria.and(new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, 0));

        return dataObject.getValue("CorrConfiguredActions", "CONFIG_ID", criteria);

    }

    /**
     * Posts one add call for each notification mapping in the DataObject, passing that mapping's
     * RULE_ID and NOTIFID.
     */
    private static void handleRuleNotification(DataObject dataObject) throws DataAccessException, BaseStatusCode {

        Iterator rowIterator = dataObject.getRows("CorrNotificationMapping");

        while (rowIterator.hasNext()){

            Row notifMapping = (Row) rowIterator.next();

            ActivityRuleController.postActivityAddCall((Long) notifMapping.get("RULE_ID"), (Long) notifMapping.get("NOTIFID"));

        }

    }

    /**
     * Reads only the first table entry of the request. Hidden columns are applied before visible
     * ones, so an ID listed in both ends up visible. Both caches for the table's unique ID are
     * cleared afterwards, so the new visibility is shown.
     */
    public static void updateSelectedCols(JSONObject request, Locale locale) throws Exception {

        JSONArray tableRequest = request.getJSONArray("TABLES");

        TableUniqueIdentifier tableIdentifier = new TableUniqueIdentifier(request, locale);

        if (tableRequest.getJSONObject(0).has("HIDDEN")) {

            Long[] hiddenColumns = JSONUtil.toLongArray(tableRequest.getJSONObject(0).getJSONArray("HIDDEN"));

            if (hiddenColumns.length > 0)
                updateTableDisplayColumn(hiddenColumns, Boolean.FALSE);

        }

        if (tableRequest.getJSONObject(0).has("VISIBLE")) {

            Long[] visibleColumns = JSONUtil.toLongArray(tableRequest.getJSONObject(0).getJSONArray("VISIBLE"));

            if (visibleColumns.length > 0)
                updateTableDisplayColumn(visibleColumns, Boolean.TRUE);

        }

        ClientTableStructureHandler.removeTableStructureFromCache(tableIdentifier.getUniqueId());

        MultiColumnJRXMLGenerator.removeJRXMLCache(tableIdentifier.getUniqueId());

    }

    private static void updateTableDisplayColumn(Long[] columnConfigIDs, Boolean displayType) throws Exception {

        UpdateQuery updateQuery = new UpdateQueryImpl("ActivityTableViewConfig");

        // Updates VISIBILITY in bulk for the rows whose TABLE_VIEW_ID is in the given array.
        Criteria criteria = new Criteria(Column.getColumn("ActivityTableViewConfig", "TABLE_VIEW_ID"), columnConfigIDs, 8);

        updateQuery.setCriteria(criteria);

        updateQuery.setUpdateColumn("VISIBILITY", displayType);

        PersistenceDBUtil.getPersistence().update(updateQuery);

    }

    /**
     * Groups entries by profile while keeping the input order. For example,
     * [{P:1,A:5},{P:1,A:6},{P:2,A:7}] gives {1:[5,6], 2:[7]}. Duplicate providers are kept, and
     * enableDisableProviders removes them with its provider set.
     */
    public static Map<Long, List<Long>> resolveArray(JSONArray array) throws JSONException {

        Map<Long, List<Long>> map = new HashMap<>();

        for(int i=0;i < array.length(); i++){

            JSONObject activity = array.getJSONObject(i);

            Long profileID = activity.getLong("PROFILE_ID");

            Long providerID = activity.getLong("PROVIDER_ID");

            List<Long> list = map.computeIfAbsent(profileID, k -> new ArrayList<>());

            list.add(providerID);

        }

        return map;

    }

    private static void validateProviderConfigRequest(JSONObject request) throws BaseStatusCode, JSONException {

        JSONArray jsonArray = request.getJSONArray("SHARED_FIELDS");

        // At least one linked field is required, otherwise 16392 is raised.
        if(jsonArray.length() <= 0){

            throw BaseStatusCode.getBaseStatusCode(16392);

        }

        String description = request.getJSONObject("RULE_INFO").optString("DESCRIPTION").trim();

        // The trimmed description must be under 255 characters, so 254 passes and 255 raises
        // 16393.
        if(description.length() >= 255){

            throw BaseStatusCode.getBaseStatusCode(16393);
        }

    }

    /**
     * Switches the report state of the given providers for one user. Provider, rule and
     * user-exclusion rows are loaded in one query, and each provider's RULE_ID is found in that
     * data. CorrelationUtil.enableDisableReport then edits the rows in place, and a single update
     * stores all changes. A null or empty ID list returns false after the query has run, and any
     * exception prints its stack trace and returns false.
     */
    public static boolean enableDisableActivityReport(JSONArray providerIDs, boolean status, Long userID){

        try{
            SelectQuery query = new SelectQueryImpl(new Table("ActivityRuleProviders"));

            query.addJoin(new Join(new Table("ActivityRuleProviders"), new Table("CorrRuleInfo"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            query.addJoin(new Join(new Table("CorrRuleInfo"), new Table("User_RuleExclude"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria((Criteria) null);


            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);

            if (providerIDs == null || providerIDs.length() <= 0) {
                return false;
            }


            for (int i = 0; i < providerIDs.length(); i++) {

                Long providerID = providerIDs.getLong(i);

                Criteria criteria = new Criteria(new Column("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0);

                // Finds the provider in the loaded data, not through a separate query for each ID.
                Long ruleID = (Long) dobj.getRow("ActivityRuleProviders", criteria).get("RULE_ID");

                Criteria reportCriteria = new Criteria(new Column("User_RuleExclude", "RULE_ID"), ruleID, 0);

                reportCriteria = reportCriteria.and(new Criteria(new Column("User_RuleExclude", "USER_ID"), userID, 0));

                CorrelationUtil.enableDisableReport(dobj, ruleID, userID, status, reportCriteria);

            }

            // All report changes for the batch are stored together in one update.
            PersistenceDBUtil.getPersistence().update(dobj);

            return true;

        }catch (Exception exp){

            exp.printStackTrace();

            return false;

        }

    }

}

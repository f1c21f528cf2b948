/*
 * Keeps correlation rules and their notification actions in step after a rule is added, changed,
 * enabled, disabled or deleted, and loads all configured rules once at startup. Each change
 * updates the runtime rule through CorrelationBuilder and moves the NotificationType STATUS rows,
 * and NotificationManager's view of them, to match. A notification is switched off only when no
 * enabled correlation rule and no activity-enabled rule still uses it. ISINITIALIZED is shared
 * state: initializeCorrelationRules sets it, and a second call is refused.
 */
package com.calvodex.ela.server.correlation.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.google.common.collect.ImmutableList;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.alerts.AlertsConstants;
import com.calvodex.ela.server.common.database.DBCleanupProcessor;
import com.calvodex.ela.server.correlation.core.builder.CorrelationBuilder;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.core.listener.CorrelationAuditListener;
import com.calvodex.ela.server.correlation.core.schedule.CorrelationColdDataProcessor;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * <p> This class is to handle the Configuration of Correlation Rule.
 * </p> Class contains method for post rule initialization.
 */
public class CorrelationRuleHandler {


    /**
     * Set to true when startup loading begins and never cleared, so it stays true even when
     * loading then fails or finds no rules.
     */
    private static final AtomicBoolean ISINITIALIZED = new AtomicBoolean(false);

    private static final Logger LOGGER = Logger.getLogger(CorrelationRuleHandler.class.getName());
    private static final Logger PERFORMANCELOGGER = Logger.getLogger("PerformanceStats");

    /**
     * To enable or disable the rules along with their notification actions.
     */
    public static void postRuleEnableDisableCall(CorrelationStatus status, Long... ruleID) throws BaseStatusCode, DataAccessException {

        // One builder is reused for each rule, with setIdentity retargeting it before every enable
        // or disable.
        CorrelationBuilder builder = CorrelationBuilder.create();
        if (CorrelationStatus.ENABLE == status) {
            // Collects the attached notifications whose STATUS is not 1 yet, so only those are
            // switched on.
            List<Long> notifIDList = analyzeRuleNotifIDStatus(1, ruleID);
            updateNotifActionStatus(notifIDList, true);
            for (Long ruleid : ruleID) {
                builder.setIdentity(ruleid).enable();
            }
            Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"),ruleID, 8);
            ArrayList<String> fieldList = (ArrayList<String>)CorrelationUtil.getFieldListForRule(criteria);
            // Switches on the IP-resolve special alert when any of the enabled rules uses the
            // IP_COUNTRY field.
            if(fieldList.contains("IP_COUNTRY")){
                NotificationManager.getInstance().changeSpecialAlertStatus(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), 1);
            }
        } else if(CorrelationStatus.DISABLE == status){
            // Only notifications not already at 0 are candidates, and checkAndDisableNotifAction
            // then keeps any that another enabled rule still needs.
            List<Long> notifIDList = analyzeRuleNotifIDStatus(0, ruleID);
            checkAndDisableNotifAction(notifIDList);
            for (Long ruleid : ruleID) {
                builder.setIdentity(ruleid).disable();
            }
            // On disable, the IP-resolve special alert is set to 2 whatever fields the rules used.
            // A status other than ENABLE or DISABLE makes this method do nothing.
            NotificationManager.getInstance().changeSpecialAlertStatus(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), 2);
        }
    }

    /**
     * To do the Task after the deletion of the rule
     */
    public static void postRuleDeleteCall(Long ruleId, DataObject dobj) throws BaseStatusCode, DataAccessException {

        // Notification ids come from the DataObject passed in rather than a fresh query by rule
        // id, so that object must still carry the rule's NotificationType rows.
        List<Long> notifIDList = analyzeRuleNotifIDStatus(0, dobj);
        checkAndDisableNotifAction(notifIDList);
        CorrelationBuilder.create().setIdentity(ruleId).delete();

    }

    /**
     * To do the Task after successful rule creation
     */
    public static void postRuleAddCall(Long ruleID) throws BaseStatusCode, DataAccessException, JSONException, NullPointerException, IllegalAccessException {

        // Statuses are read before the rule is built and the notifications are switched on after
        // it. The cache removal that follows makes the next reader rebuild its list of rules that
        // need IP resolution.
        List<Long>  notifIDList = analyzeRuleNotifIDStatus(1, ruleID);
        initializeCorrelationRule(ruleID, CorrelationStatus.ENABLE);
        updateNotifActionStatus(notifIDList, true);
        CacheHandler.removeCache("ip_resolve_needed_corr_rules");
    }

    /**
     * To do the Task after successful rule Modification
     */
    public static void postRuleModificationCall(Long ruleID, Long[] deletedActions, CorrelationStatus status) throws BaseStatusCode, DataAccessException, JSONException, NullPointerException, IllegalAccessException {
        // Deleted actions are handled first, so their notifications are switched off unless a
        // still-enabled rule uses them.
        if(deletedActions != null && deletedActions.length > 0){
            postActionDeleteCall(deletedActions);
        }
        // The runtime rule is always removed, but it is rebuilt and its status reapplied only when
        // the rule type is 1; rules of any other type stay removed here.
        CorrelationBuilder.create().setIdentity(ruleID).delete();
        if(CorrelationUtil.getRuleType(ruleID) == 1){
            initializeCorrelationRule(ruleID, status);
            postRuleEnableDisableCall(status, ruleID);
        }
        CacheHandler.removeCache("ip_resolve_needed_corr_rules");
    }

    /**
     * To do the Task after the deletion of the actions
     */
    public static void postActionDeleteCall(Long... actionIDs) throws BaseStatusCode, DataAccessException {

        List<Long> notifIDList = analyzeActionNotifIDStatus(0, actionIDs);
        checkAndDisableNotifAction(notifIDList);
    }

    /**
     * To check NotifAction Status and disabling it.
     */
    private static void checkAndDisableNotifAction(List<Long> notifIDList) throws BaseStatusCode, DataAccessException {

        // Null or empty input is ignored. Otherwise the caller's list is changed in place: ids
        // still in use are removed from it, and only the rest are switched off.
        if (notifIDList != null && notifIDList.size() > 0) {
            // These tables are joined so that each notification can be traced back through its
            // action and profile mapping to the rules that use it.
            List<String> tableList = Arrays.asList("CorrRuleInfo", "CorrConfiguredActions",
                    "CorrActionInfo", "CorrActionProfileMapping", "NotificationType"
            );
            Criteria criteria = new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifIDList.toArray(new Long[notifIDList.size()]), 8);
            Criteria corrCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"), CorrelationStatus.ENABLE.getValue(), 0);
            Set<Long> activityRules = ActivityUtil.getActEnabledRules();
            // A rule counts as using a notification when its STATUS is ENABLE or when it appears
            // in the activity-enabled rule set.
            corrCriteria = corrCriteria.or(Column.getColumn("CorrRuleInfo", "RULE_ID"), activityRules.toArray(new Long[activityRules.size()]), 8);
            criteria = criteria.and(corrCriteria);
            SelectQuery query = QueryConstructor.get(tableList,criteria);
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            Iterator itr = dobj.getRows("NotificationType");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // The Long cast makes this call List.remove(Object), which removes by value;
                // without it the call would remove by index.
                notifIDList.remove((Long)row.get("NOTIFID"));
            }
            updateNotifActionStatus(notifIDList, false);
        }
    }

    /**
     * To update the notifaction enabled or disabled status.
     */
    public static void updateNotifActionStatus(List<Long> notifIDList, boolean status) throws BaseStatusCode, DataAccessException {
        if (notifIDList != null && notifIDList.size() > 0) {
            Criteria criteria = new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifIDList.toArray(new Long[notifIDList.size()]), 8);

            // The stored STATUS is updated first, then each id is pushed to NotificationManager,
            // using 1 for enabled and 0 for disabled.
            DataBaseReqestProcessor.executeUpdateQuery("NotificationType", "STATUS", status ? 1 : 0,criteria);
            for (Long notifID : notifIDList) {
                NotificationManager.getInstance().changeNotificationStatus(notifID, status ? 1: 0);
            }
        }
    }

    /**
     * To analyze the rule creation and update status
     */
    public static List<Long> analyzeRuleNotifIDStatus(int status, Long... ruleID) throws BaseStatusCode, DataAccessException {
        DataObject dobj = CorrelationUtil.getPartialCorrelationRuleActionNotifData(ruleID);
        return analyzeRuleNotifIDStatus(status, dobj);
    }

    /**
     * To analyze the rule creation and update status based on DataObject
     */
    private static List<Long> analyzeRuleNotifIDStatus(int status, DataObject dobj) throws BaseStatusCode, DataAccessException {

        // Gathers NOTIFIDs whose current STATUS differs from the wanted status. Rows with a null
        // STATUS are skipped, and an id can appear more than once if the DataObject holds it more
        // than once.
        List<Long> changesNeeded = new ArrayList<>();
        Iterator itr = dobj.getRows("NotificationType");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Object notificationStatus = row.get("STATUS");
            if(notificationStatus!= null && ((Integer)notificationStatus)!=status)
                changesNeeded.add((Long)row.get("NOTIFID"));
        }
        return changesNeeded;
    }

    /**
     * To analyze the Action creation and update status
     */
    private static List<Long> analyzeActionNotifIDStatus(int status, Long... actionIDs) throws BaseStatusCode, DataAccessException {
        // Works like the rule-based analysis, but loads the notification rows reached from the
        // given action ids.
        DataObject dobj = CorrelationUtil.getPartialCorrelationActionNotifData(actionIDs);
        List<Long> changesNeeded = new ArrayList<>();
        Iterator itr = dobj.getRows("NotificationType");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Object notificationStatus = row.get("STATUS");
            if(notificationStatus!= null && ((Integer)notificationStatus)!=status)
                changesNeeded.add((Long)row.get("NOTIFID"));
        }
        return changesNeeded;
    }

    /**
     * To check whether rule is inititalized or not
     */
    public static boolean isCorrelationRulesInitialized() {

        // Reports only that loading has begun, not that it succeeded.
        return ISINITIALIZED.get();
    }

    /** To initialize the correlation rule **/
    public static List<Long> initializeCorrelationRules() throws BaseStatusCode {

        // A repeat call fails with status code 2007429 before the try block, so it also skips the
        // cleanup-task registration in finally.
        if (ISINITIALIZED.get()) {
            throw BaseStatusCode.getBaseStatusCode(2007429);
        }
        ISINITIALIZED.set(true);
        try {
            DataObject dobj = CorrelationUtil.getCompleteCorrelationRuleActionNotifData(null, 1);
            int rulesize = dobj.size("CorrRuleInfo");
            int actionsize = dobj.size("CorrActionInfo");
            Map<Long, String> activeCorrRuleDetails = new ConcurrentHashMap<>();
            Map<Long, String> actionDetails = new ConcurrentHashMap<>();

            // Returns null rather than an empty list when no rules are configured; finally still
            // registers the cleanup task.
            if (rulesize <= 0) {
                LOGGER.info("No rules Configured");
                return null;
            }
            List<Long> configuredRules = new ArrayList<>(rulesize);
            Iterator ruleItr = dobj.getRows("CorrRuleInfo");
            CorrelationBuilder builder = CorrelationBuilder.create().setDataContainer(dobj);
            while (ruleItr.hasNext()) {
                try {
                    Row ruleInfo = (Row) ruleItr.next();
                    CorrelationStatus status = CorrelationStatus.getStatus((Long) ruleInfo.get("STATUS"));
                    Long ruleID = (Long) ruleInfo.get("RULE_ID");
                    //To get list of enabled correlation ruleids when diagnostics flag is enabled
                    if(CorrConfigInfo.getCorrelationDiagnosticsFlag()){
                        CorrelationDiagnosticsDataContainer.addEnabledCorrelationRuleList(ruleID,status.getValue());
                    }
                    // A rule whose row throws here, for example on a missing STATUS or build
                    // failure, is logged and left out of configuredRules, and the loop goes on
                    // with the next rule.
                    builder.setIdentity(ruleID).setCallBack(CorrelationAuditListener.get()).setStatus(status).build();
                    configuredRules.add(ruleID);
                    if (status == CorrelationStatus.ENABLE) {
                        // For enabled rules only, the rule's name and the names of the actions
                        // joined to it through CorrConfiguredActions are gathered, and these are
                        // used only in the performance log below.
                        activeCorrRuleDetails.put(ruleID, ruleInfo.get("RULE_DISPLAY_NAME").toString());
                        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, 0);
                        Iterator actionItr = dobj.getRows("CorrActionInfo", ruleCriteria,
                                new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
                        while (actionItr.hasNext()) {
                            Row actionInfo = (Row) actionItr.next();
                            actionDetails.put((Long) actionInfo.get("ACTION_ID"), actionInfo.get("DISPLAY_NAME").toString());
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            PERFORMANCELOGGER.log(Level.INFO, "Correlation Rule Details :- Total Count : {0}, Active Rules Count : {1} and Details : {2} ", new Object[]{rulesize, activeCorrRuleDetails.size(), activeCorrRuleDetails});
            PERFORMANCELOGGER.log(Level.INFO, "Correlation Action Details :- Total Count : {0}, Count of Actions used by active rules : {1} and Details : {2}", new Object[]{actionsize, actionDetails.size(), actionDetails});
            // Returns an immutable copy of the ids that were built, in row order, while any outer
            // failure returns null.
            return ImmutableList.copyOf(configuredRules);
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        } finally {
            // Runs on every path inside the try, so the cold-data cleanup task is registered even
            // when no rules exist or loading fails.
            DBCleanupProcessor.registerCleanupTask(new CorrelationColdDataProcessor());
        }
    }

    /** To initialize the correlation rule based on the ruleID **/
    public static void initializeCorrelationRule(Long ruleID, CorrelationStatus status) throws BaseStatusCode, DataAccessException, JSONException, NullPointerException, IllegalAccessException {

        // Builds one rule from its full data with the status given by the caller, which may differ
        // from the stored one. Diagnostics, when enabled, record that status as well.
        DataObject dobj = CorrelationUtil.getCompleteCorrelationRuleActionNotifData(ruleID, 1);
        //To get list of correlation rule ids when diagnostics flag is on
        if(CorrConfigInfo.getCorrelationDiagnosticsFlag()){
            CorrelationDiagnosticsDataContainer.addEnabledCorrelationRuleList(ruleID,status.getValue());
        }
        CorrelationBuilder.create().setDataContainer(dobj).setIdentity(ruleID).setCallBack(CorrelationAuditListener.get()).setStatus(status).build();
    }

}

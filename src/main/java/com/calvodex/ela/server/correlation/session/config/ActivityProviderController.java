/*
 * Runtime control of one activity provider at a time. It ties together ActivityProfileContainer
 * for the in-memory profiles, ActivityConfigMapping for the rule and profile lookups,
 * ActivityRuleController for building rules, and the three listeners for live matching. load and
 * enable attach the provider to the listeners only when both the provider and its profile are
 * enabled, while unload and disable always detach it. delete works on the database rows and
 * correlation rules alone and changes no in-memory state, so unload is expected to run first.
 */
package com.calvodex.ela.server.correlation.session.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.correlation.config.CorrelationConfigHandler;
import com.calvodex.ela.server.correlation.core.builder.CorrelationBuilder;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.listener.ActivityBreaker;
import com.calvodex.ela.server.correlation.session.listener.ActivityInitiator;
import com.calvodex.ela.server.correlation.session.listener.ActivityTerminator;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Loads, unloads, enables and disables single activity providers at runtime.
 */
public class ActivityProviderController {

    private static final Logger LOGGER = Logger.getLogger(ActivityProviderController.class.getName());

    private ActivityProviderController() {
    }

    /**
     * Adds the provider to its profile and builds its rules. An enabled provider of an enabled
     * profile starts listening to its initiator, terminator and breaker rules.
     */
    public static void load(Long profileID, ActivityProviderInfo providerInfo, CorrelationStatus status) throws Exception {
        // The status is set before the provider enters the container, so later enable checks and
        // the listeners see it.
        providerInfo.setStatus(status);
        ActivityProfileContainer.get().addProvider(profileID, providerInfo);
        ActivityConfigMapping.get().register(profileID, providerInfo);
        // When rule building throws, the exception propagates after the provider is already in the
        // container and the mapping, and it is not attached to the listeners.
        ActivityRuleController.initializeRules(providerInfo);
        if (status == CorrelationStatus.ENABLE && ActivityProfileContainer.get().isProfileEnabled(profileID)) {
            register(profileID, providerInfo);
        }
    }

    /**
     * Stops the provider from listening and removes it from its profile. Its stored data and rules
     * stay; nothing happens when it is not loaded.
     */
    public static void unload(Long profileID, Long providerID) {
        ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(profileID, providerID);
        if (providerInfo == null) {
            LOGGER.log(Level.FINE, "Activity provider {0} is not loaded", providerID);
            return;
        }
        // The listeners are detached first, while the provider is still found in its profile and
        // mapping.
        deregister(profileID, providerInfo);
        ActivityProfileContainer.get().removeProvider(profileID, providerID);
        ActivityConfigMapping.get().unregister(providerInfo);
    }

    /**
     * Deletes a provider that is already unloaded: its provider row, its initiator and terminator
     * rules, its own rule and its session histories.
     */
    public static void delete(Long profileID, Long providerID) throws DataAccessException, JSONException {
        DataObject providerData = ActivityUtil.getCompleteActivityProviderData(providerID);
        // When there is no ActivityRuleProviders row, the provider is taken as already gone and
        // nothing is deleted.
        if (!providerData.containsTable("ActivityRuleProviders")) {
            return;
        }
        Long providerRuleID = (Long) providerData.getFirstValue("ActivityRuleProviders", "RULE_ID");
        // Either rule ID is null when its table is absent from the provider data, and that rule is
        // then skipped.
        Long initiatorRuleID = getRuleID(providerData, "ActivityInitiatorInfo");
        Long terminatorRuleID = getRuleID(providerData, "ActivityTerminatorInfo");

        DBUtil.deleteExistingRows("ActivityRuleProviders", new Criteria(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"), providerID, 0));
        if (initiatorRuleID != null) {
            CorrelationConfigHandler.deleteCorrelationRule(initiatorRuleID, true);
        }
        // When the initiator and terminator use the same rule, it is deleted only once.
        if (terminatorRuleID != null && !terminatorRuleID.equals(initiatorRuleID)) {
            CorrelationConfigHandler.deleteCorrelationRule(terminatorRuleID, true);
        }
        // The provider's own rule is dropped from the correlation builder before its CorrRuleInfo
        // row is deleted.
        CorrelationBuilder.create().setIdentity(providerRuleID).delete();
        DBUtil.deleteExistingRows("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), providerRuleID, 0));
        // The session histories go last, after the rules that produce them are removed.
        ActivityUtil.removeActivitySuccessHistories(providerID);
        LOGGER.log(Level.INFO, "Activity provider {0} of profile {1} deleted", new Object[]{providerID, profileID});
    }

    /**
     * Nothing happens when the provider is not loaded. In a disabled profile only the status
     * changes, and the provider is not attached.
     */
    public static void enable(Long profileID, Long providerID) {
        ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(profileID, providerID);
        if (providerInfo != null) {
            providerInfo.setStatus(CorrelationStatus.ENABLE);
            if (ActivityProfileContainer.get().isProfileEnabled(profileID)) {
                register(profileID, providerInfo);
            }
        }
    }

    /**
     * The listeners are detached whatever the profile status is.
     */
    public static void disable(Long profileID, Long providerID) {
        ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(profileID, providerID);
        if (providerInfo != null) {
            providerInfo.setStatus(CorrelationStatus.DISABLE);
            deregister(profileID, providerInfo);
        }
    }

    /**
     * Every attachment goes through this method, in the order initiator, terminator, breaker;
     * deregister mirrors it.
     */
    private static void register(Long profileID, ActivityProviderInfo providerInfo) {
        ActivityInitiator.addOrUpdate(profileID, providerInfo);
        ActivityTerminator.addOrUpdate(profileID, providerInfo);
        ActivityBreaker.addOrUpdate(profileID, providerInfo);
    }

    private static void deregister(Long profileID, ActivityProviderInfo providerInfo) {
        ActivityInitiator.remove(profileID, providerInfo);
        ActivityTerminator.remove(profileID, providerInfo);
        ActivityBreaker.remove(profileID, providerInfo);
    }

    private static Long getRuleID(DataObject providerData, String tableName) throws DataAccessException {
        // Null when the table is absent from the data object or has no first row.
        Row row = providerData.containsTable(tableName) ? providerData.getFirstRow(tableName) : null;
        return row == null ? null : (Long) row.get("RULE_ID");
    }
}

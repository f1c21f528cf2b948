package com.calvodex.ela.server.correlation.session.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.config.CorrelationRuleHandler;
import com.calvodex.ela.server.correlation.core.CorrelationRuleContainer;
import com.calvodex.ela.server.correlation.core.builder.CorrelationBuilder;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.listener.ActivityBreaker;
import com.calvodex.ela.server.correlation.session.listener.ActivityInitiator;
import com.calvodex.ela.server.correlation.session.listener.ActivityTerminator;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the correlation rules behind activity providers (rules of type 2) with the activity
 * call backs, and applies rule changes to the loaded providers.
 */
public class ActivityRuleController {

    private static final Logger LOGGER = Logger.getLogger(ActivityRuleController.class.getName());
    private static final int ACTIVITY_RULE_TYPE = 2;

    private ActivityRuleController() {
    }

    /**
     * After an activity rule is added: its own alert profile is kept disabled and the
     * notifications its actions listen to are enabled.
     */
    public static void postActivityAddCall(Long ruleID, Long notifID) throws BaseStatusCode, DataAccessException {
        if (notifID != null) {
            NotificationManager.getInstance().changeProfNotificationStatus(notifID, false);
        }
        CorrelationRuleHandler.updateNotifActionStatus(CorrelationRuleHandler.analyzeRuleNotifIDStatus(1, ruleID), true);
    }

    /**
     * After the rules of a provider changed: the provider is reloaded with its rules rebuilt, and
     * the notifications of those rules follow the provider's status.
     */
    public static void postActivityModificationCall(Long profileID, ActivityProviderInfo providerInfo) throws Exception {
        ActivityProviderController.unload(profileID, providerInfo.getID());
        ActivityProviderController.load(profileID, providerInfo, providerInfo.getStatus());
        List<Long> ruleIDs = getRuleIDs(providerInfo);
        CorrelationRuleHandler.postRuleEnableDisableCall(providerInfo.getStatus(), ruleIDs.toArray(new Long[ruleIDs.size()]));
    }

    /**
     * Builds the initiator, terminator and breaker rules of the provider that are not loaded yet,
     * each with the call back of its role.
     */
    static void initializeRules(ActivityProviderInfo providerInfo) throws Exception {
        buildRule(providerInfo.getInitiator().getRuleID(), ActivityInitiator.create());
        buildRule(providerInfo.getTerminator().getRuleID(), ActivityTerminator.create());
        if (providerInfo.getBreaker() != null) {
            buildRule(providerInfo.getBreaker().getRuleID(), ActivityBreaker.create());
        }
    }

    private static void buildRule(Long ruleID, CorrelationCallBack callBack) throws Exception {
        if (CorrelationRuleContainer.isRuleRegistered(ruleID)) {
            return;
        }
        DataObject ruleData = CorrelationUtil.getCompleteCorrelationRuleActionNotifData(ruleID, ACTIVITY_RULE_TYPE);
        if (!ruleData.containsTable("CorrRuleInfo")) {
            LOGGER.log(Level.WARNING, "Activity rule {0} not found", ruleID);
            return;
        }
        CorrelationStatus status = CorrelationStatus.getStatus((Long) ruleData.getFirstValue("CorrRuleInfo", "STATUS"));
        CorrelationBuilder.create().setDataContainer(ruleData).setIdentity(ruleID).setCallBack(callBack).setStatus(status).build();
    }

    private static List<Long> getRuleIDs(ActivityProviderInfo providerInfo) {
        List<Long> ruleIDs = new ArrayList<>();
        ruleIDs.add(providerInfo.getInitiator().getRuleID());
        ruleIDs.add(providerInfo.getTerminator().getRuleID());
        if (providerInfo.getBreaker() != null) {
            ruleIDs.add(providerInfo.getBreaker().getRuleID());
        }
        return ruleIDs;
    }
}

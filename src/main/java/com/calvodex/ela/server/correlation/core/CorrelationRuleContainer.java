/*
 * Keeps a process-wide registry of correlation rules, each a map from action configuration ID to
 * its CorrelationAction, and keeps NotificationListener's registrations in step with it. load
 * stores a rule and, when it is enabled, registers its actions grouped by notification ID; unload
 * drops the rule and deregisters it. enable and disable only register or deregister, keeping the
 * stored map. Those four calls are serialized by one fair lock, while the lookups read the shared
 * map without it. Most lookups expect the rule and action to be loaded, or the chained calls throw
 * NullPointerException.
 */
package com.calvodex.ela.server.correlation.core;

import com.calvodex.ela.server.correlation.core.action.CorrelationAction;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.listener.NotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CorrelationRuleContainer {

    /**
     * Rule ID to (action configuration ID to action); a plain HashMap, so writes go through SYNC.
     */
    private static final Map<Long, Map<Long, CorrelationAction>> CONFIGUREDRULESINFO = new HashMap<>();
    /**
     * Fair lock: waiting threads acquire it in arrival order.
     */
    private static final Lock SYNC = new ReentrantLock(true);

    public static void load(Long ruleID, Map<Long, CorrelationAction> actionInfo, CorrelationStatus status,
            int ruleType) {
        SYNC.lock();
        try {
            // Replaces any map already stored for the same rule ID.
            CONFIGUREDRULESINFO.put(ruleID, actionInfo);
            if (status == CorrelationStatus.ENABLE) {
                Map<Long, Map<Long, CorrelationAction>> configInfo = getReceiverConfiguration(actionInfo);
                // Rules of type 2 are stored but not registered here; enable does not check the
                // type, so it can register them later.
                if (ruleType != 2) {
                    NotificationListener.registerCorrelationActions(configInfo);
                }
            }
        } finally {
            SYNC.unlock();
        }
    }

    public static void unload(Long ruleID) {
        SYNC.lock();
        try {
            Map<Long, CorrelationAction> actionMap = CONFIGUREDRULESINFO.remove(ruleID);
            if (actionMap != null) {
                // Uses the removed map, so listeners get exactly the action IDs this rule held.
                Map<Long, List<Long>> currentActionList = getReceiverExistingConfiguration(actionMap);
                NotificationListener.removeCorrelationActions(currentActionList);
            }
        } finally {
            SYNC.unlock();
        }
    }

    public static void enable(Long ruleID) {
        SYNC.lock();
        try {
            Map<Long, CorrelationAction> actionMap = CONFIGUREDRULESINFO.get(ruleID);
            if (actionMap != null) {
                // The stored map stays in place, so disable and enable can toggle registration
                // repeatedly.
                Map<Long, Map<Long, CorrelationAction>> configInfo = getReceiverConfiguration(actionMap);
                NotificationListener.registerCorrelationActions(configInfo);
            }
        } finally {
            SYNC.unlock();
        }
    }

    public static void disable(Long ruleID) {
        SYNC.lock();
        try {
            Map<Long, CorrelationAction> actionMap = CONFIGUREDRULESINFO.get(ruleID);
            if (actionMap != null) {
                Map<Long, List<Long>> currentActionList = getReceiverExistingConfiguration(actionMap);
                NotificationListener.removeCorrelationActions(currentActionList);
            }
        } finally {
            SYNC.unlock();
        }
    }

    /**
     * Returns the live key set of the stored map; its iteration order is whatever the map passed
     * to load provides.
     */
    public static Set<Long> getProcessingOrder(Long ruleID) {
        return CONFIGUREDRULESINFO.get(ruleID).keySet();
    }

    public static int getActionType(Long ruleID, Long actionConfigID) {
        return CONFIGUREDRULESINFO.get(ruleID).get(actionConfigID).getActionType();
    }

    public static Map<String, List<Map.Entry<Long, String>>> getSharedFieldRef(Long ruleID, Long configuredAction) {
        return CONFIGUREDRULESINFO.get(ruleID).get(configuredAction).getSharedFieldRef();
    }

    public static List<Map.Entry<Long, String>> getSharedFieldCondn(Long ruleID, Long configuredAction, String field) {
        return CONFIGUREDRULESINFO.get(ruleID).get(configuredAction).getSharedFieldRef().get(field);
    }

    public static UniqueFieldChain getUniqueFieldCondn(Long ruleID, Long configuredAction) {
        return CONFIGUREDRULESINFO.get(ruleID).get(configuredAction).getUniqueField();
    }

    public static ActionDelimiter getActionDelimiter(Long ruleID, Long actionConfigID) {
        return CONFIGUREDRULESINFO.get(ruleID).get(actionConfigID).getActionDelimiter();
    }

    /**
     * Returns null, rather than throwing, for an unknown rule.
     */
    public static Map<Long, CorrelationAction> getActionContainer(Long ruleID) {
        return CONFIGUREDRULESINFO.get(ruleID);
    }

    /**
     * Groups actions by notification ID, e.g. {1→A(notif 10), 2→B(notif 10), 3→C(notif 20)}
     * becomes {10→{1→A, 2→B}, 20→{3→C}}; a null notification ID becomes a null key, which HashMap
     * allows.
     */
    private static Map<Long, Map<Long, CorrelationAction>> getReceiverConfiguration(
            Map<Long, CorrelationAction> actionInfo) {
        Map<Long, Map<Long, CorrelationAction>> correlation = new HashMap<>();
        actionInfo.entrySet().forEach(entry -> {
            CorrelationAction action = entry.getValue();
            Map<Long, CorrelationAction> actionMap = correlation.get(action.getNotificationID());
            if (actionMap == null) {
                actionMap = new HashMap<>();
                correlation.put(action.getNotificationID(), actionMap);
            }
            actionMap.put(entry.getKey(), action);
        });
        return correlation;
    }

    /**
     * Same grouping but keeps only action IDs and skips actions without a notification ID; the
     * example above yields {10→[1, 2], 20→[3]}, list order following the map's iteration.
     */
    private static Map<Long, List<Long>> getReceiverExistingConfiguration(Map<Long, CorrelationAction> allActions) {
        Map<Long, List<Long>> correlation = new HashMap<>();
        allActions.entrySet().forEach(entry -> {
            Long actionID = entry.getKey();
            CorrelationAction action = entry.getValue();
            Long ActionNotifID = action.getNotificationID();
            if (ActionNotifID != null) {
                List<Long> actionIDList = correlation.get(ActionNotifID);
                if (actionIDList == null) {
                    actionIDList = new ArrayList<>();
                    correlation.put(ActionNotifID, actionIDList);
                }
                actionIDList.add(actionID);
            }
        });
        return correlation;
    }

    public static Boolean isRuleRegistered(Long ruleID) {
        return CONFIGUREDRULESINFO.containsKey(ruleID);
    }
}

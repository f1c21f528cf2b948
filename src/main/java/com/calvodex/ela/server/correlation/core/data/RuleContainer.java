/*
 * Holds one correlation rule's per-action data. Callers must call initialize before the container
 * is usable. On its first call, initialize builds a shared DataStore and one FieldDataContainer
 * per configured action ID. Cold-data cleanup runs through a cached Runnable that holds the
 * processing lock while it updates diagnostics, prunes completed executor entries for the rule and
 * asks each action container to drop old documents.
 */
package com.calvodex.ela.server.correlation.core.data;

import com.google.common.collect.ImmutableSet;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationRuleExecutor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleContainer implements Serializable {

    private static final long serialVersionUID = 12345L;
    private Map<Long, FieldDataContainer> action_container;
    /**
     * Fair lock handed to the DataStore and exposed through getLock; cold cleanup holds it for its
     * whole run.
     */
    private final Lock processingControl = new ReentrantLock(true);
    /**
     * Fair lock that only serializes initialize, separate from the processing lock.
     */
    private final Lock sync = new ReentrantLock(true);
    private DataStore dataStore;
    private final Long id;
    private final int ruleType;
    /**
     * Null until initialize runs, then an immutable copy of the configured action IDs.
     */
    private Set<Long> configuedActions = null;
    private AtomicBoolean initialize = new AtomicBoolean(false);
    /**
     * Transient, so it is not serialized; getCleanupProcessor rebuilds and caches it on first use.
     */
    private transient Runnable cleanupProcessor = null;
    private static final Logger LOGGER = Logger.getLogger(RuleContainer.class.getName());

    public Lock getLock() {
        return processingControl;
    }

    /**
     * Builds the Runnable once and returns the same instance afterwards; each run logs how long
     * removeColdDocInfo took, in nanoseconds.
     */
    Runnable getCleanupProcessor() {
        if (cleanupProcessor != null) {
            return cleanupProcessor;
        }
        cleanupProcessor = () -> {
            final long time = System.nanoTime();
            LOGGER.log(Level.INFO, "Cold data cleanup process started for ruleID : {0} ", getId());
            removeColdDocInfo();
            LOGGER.log(Level.INFO, "Time taken to complete cold data process for ruleID {0} : {1} ", new Object[]{getId(), System.nanoTime() - time});
        };
        return cleanupProcessor;
    }

    RuleContainer(Long ruleID, ScheduledExecutorService docDataCleane, int ruleType) {
        this.id = ruleID;
        this.ruleType = ruleType;
        action_container = new HashMap<>();
    }

    /**
     * After the first call, later calls return this unchanged and ignore their arguments;
     * totalPossibleTimeLimit is unboxed, so it must be non-null.
     */
    public RuleContainer initialize(Set<Long> confguredActions, Map<Long, Set<String>> fieldsInfo, Map<Long, String> controllerFields, Map<Long, String> variableControllerFields, Long totalPossibleTimeLimit, DataStore.StoreType storeType) {
        sync.lock();
        try {
            // Initialization runs only once per container.
            if (initialize.get()) {
                return this;
            }
            // The flag is set under the sync lock before any building starts, so a concurrent
            // second caller blocks and then takes the early return.
            initialize.set(true);
            dataStore = DataStore.getDataStore(id, processingControl, totalPossibleTimeLimit, storeType, controllerFields);
            // Guava's copyOf throws on a null set or null elements, and later changes to the
            // caller's set do not reach this container.
            setConfiguedActions(ImmutableSet.copyOf(confguredActions));
            for (Long configuredAction : confguredActions) {
                // An action gets a field-aware container only if it has a non-empty field set;
                // e.g. actions {1,2} with fieldsInfo {1:{"ip"}} gives action 1 a field container
                // using controllerFields.get(1), and action 2 a plain one.
                if (fieldsInfo != null && fieldsInfo.get(configuredAction) != null && !fieldsInfo.get(configuredAction).isEmpty()) {
                    action_container.put(configuredAction, new FieldDataContainer(dataStore, configuredAction, fieldsInfo.get(configuredAction), controllerFields.get(configuredAction), null, totalPossibleTimeLimit.longValue()));
                } else {
                    action_container.put(configuredAction, new FieldDataContainer(dataStore, configuredAction, totalPossibleTimeLimit.longValue()));
                }
            }
            return this;
        } finally {
            sync.unlock();
        }
    }

    /**
     * Returns null for an action that was not configured, or for any action before initialize.
     */
    public FieldDataContainer getFieldDataContainer(Long actionConfigID) {
        return action_container.get(actionConfigID);
    }

    /**
     * Returns the live map, not a copy; it is filled only inside initialize.
     */
    public Map<Long, FieldDataContainer> getDirectMap() {
        return action_container;
    }

    public Set<Long> getConfiguedActions() {
        return configuedActions;
    }

    private void setConfiguedActions(Set<Long> configuedActions) {
        this.configuedActions = configuedActions;
    }

    public Long getId() {
        return id;
    }

    /**
     * Runs under the processing lock so that cleanup does not interleave with other holders of
     * that lock, such as the DataStore.
     */
    void removeColdDocInfo() {
        processingControl.lock();
        try {
            LOGGER.log(Level.INFO, "Total Actions for ruleID : {0}  {1}", new Object[]{getId(), action_container.size()});
            // Diagnostics run only when configuration exists, the global diagnostics flag is on
            // and this rule is enabled for diagnostics.
            if (configuedActions != null && CorrConfigInfo.getCorrelationDiagnosticsFlag()
                    && CorrelationDiagnosticsDataContainer.getEnabledCorrelationRuleMap().containsKey(this.id)) {
                CorrelationDiagnosticsDataContainer.handleColdDataForDiagnostics(this.id, configuedActions, action_container);
            }
            CorrelationRuleExecutor.removeCompletedFutureEntries(this.id);
            action_container.values().forEach(fieldContainer -> {
                fieldContainer.removeColdDocInfo();
            });
        } finally {
            processingControl.unlock();
        }
    }

    @Override
    public String toString() {
        return action_container.toString();
    }

    /**
     * Requires initialize to have run, since dataStore is only assigned there.
     */
    public void flushLiveData() {
        dataStore.clearLiveData();
    }

    public int getRuleType() {
        return ruleType;
    }
}

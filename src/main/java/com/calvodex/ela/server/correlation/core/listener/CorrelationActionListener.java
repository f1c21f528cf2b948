/*
 * Tracks which of a rule's configured actions have been registered, and hands the rule's executor
 * to CorrelationRuleExecutor when every action has arrived, or, when the periodic check is
 * running, as soon as at least one has. Two sets hold the state: actionHit holds the actions still
 * awaited in the current round, and bsyactionHit holds those still awaited in the next round, so a
 * repeat hit is counted toward the following round. build must be called after construction. It
 * fills both sets and may start the check on a scheduler shared by all instances. register,
 * skipVerification and the scheduled task all run under one lock.
 */
package com.calvodex.ela.server.correlation.core.listener;

import com.calvodex.ela.server.correlation.callback.ActionCallBack;
import com.calvodex.ela.server.correlation.common.handler.ExecutorServiceHandler;
import com.calvodex.ela.server.correlation.core.action.CorrActionUtil;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.core.executors.CorrelationRuleExecutor;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CorrelationActionListener implements ActionCallBack {

    /**
     * Fair lock, so the scheduled check and register calls take turns in arrival order; it guards
     * both hit sets.
     */
    private final Lock lock = new ReentrantLock(true);
    private final CorrelationExecutor executor;
    private final Set<Long> totalActions;
    private final Long ruleID;

    private volatile Set<Long> actionHit = new HashSet<>();
    /**
     * An action registered again after it has left actionHit is removed from this set instead, so
     * it already counts toward the next round.
     */
    private volatile Set<Long> bsyactionHit = new HashSet<>();

    /**
     * A single thread serves every listener instance, so the periodic checks of all rules run one
     * after another.
     */
    private static final ScheduledExecutorService DISPATCHER = new ScheduledThreadPoolExecutor(1);

    private static final Logger LOGGER = Logger.getLogger(CorrelationActionListener.class.getName());

    /**
     * Stores totalActions as given without copying it. Both hit sets stay empty until build is
     * called.
     */
    public CorrelationActionListener(Long ruleID, Set<Long> totalActions, CorrelationExecutor executor) throws NullPointerException, IllegalAccessException {
        this.ruleID = Objects.requireNonNull(ruleID);
        this.executor = Objects.requireNonNull(executor);
        this.totalActions = Objects.requireNonNull(totalActions);
    }

    public CorrelationActionListener build() {
        // Every action starts out outstanding in both the current and the next round.
        this.actionHit.addAll(totalActions);
        this.bsyactionHit.addAll(totalActions);
        CorrActionUtil.resetAllActionStatus(this.ruleID);
        // Without the listener flag, or when the rule is not in the enabled list, nothing is
        // scheduled. The executor is then handed over only from register, once all actions have
        // been hit.
        if (!CorrConfigInfo.getCorrelationActionListenerFlag() || !CorrelationDiagnosticsDataContainer.getEnabledCorrelationRuleList().contains(ruleID)) {
            return this;
        }
        long delay = CorrConfigInfo.getCorr_Action_listener_processing_period();

        // Periodically hands the executor over once any action has been hit
        DISPATCHER.scheduleWithFixedDelay(() -> {
            try {
                this.lock.lock();
                // The check fires as soon as any action is hit. Example: totalActions {1,2,3};
                // after register(1), actionHit is {2,3}, and 2 < 3, so the executor is queued and
                // a new round starts.
                if(this.actionHit.size() < this.totalActions.size())
                {
                    CorrelationRuleExecutor.add(executor);
                    this.reFillActionStatus();
                }
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Exception occurred while adding the corr_executor {0}", t.getMessage());
            } finally {
                this.lock.unlock();
            }
        }, 0, delay, TimeUnit.MILLISECONDS);
        ExecutorServiceHandler.registerExecutorForShutdown(DISPATCHER);
        return this;
    }

    /**
     * Starts a new round. Ids still outstanding for the next round are merged into the current
     * set, and the next-round set is reset to all actions.
     */
    private void reFillActionStatus() {
        this.actionHit.addAll(this.bsyactionHit);
        this.bsyactionHit.addAll(this.totalActions);
    }

    @Override
    public void register(Long configuredActionID) {
        this.lock.lock();
        try {
            // Example with actions {1,2}: register(1) gives actionHit {2}; a second register(1)
            // finds 1 absent and removes it from bsyactionHit, leaving {2}; register(2) empties
            // actionHit, queues the executor, and the refill makes actionHit {2} and bsyactionHit
            // {1,2}.
            if(this.actionHit.contains(configuredActionID)) {
                this.actionHit.remove(configuredActionID);
            }
            else {
                this.bsyactionHit.remove(configuredActionID);
            }
            // Once the last outstanding action arrives, the executor is queued directly, whether
            // or not the periodic task is running.
            if(this.actionHit.isEmpty()) {
                CorrelationRuleExecutor.add(executor);
                this.reFillActionStatus();
            }
            else {
                LOGGER.log(Level.FINER, "remaining actions {0}", this.actionHit);
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public boolean skipVerification(Long actionID) {
        this.lock.lock();;
        try {
            // Returns true only for an action that is outstanding in neither round, that is, one
            // already hit for both the current and the next round.
            return !this.actionHit.contains(actionID) && !this.bsyactionHit.contains(actionID);
        } finally {
            this.lock.unlock();
        }
    }
}

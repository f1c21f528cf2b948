/*
 * Checks whether one action's correlation conditions hold against the rule's stored field data
 * and, if so, reports the matching identities to the callback. Instances come from get and run as
 * executors, with execute choosing the matcher from the action type. setStatus and isBusy track
 * whether the executor is queued.
 */
package com.calvodex.ela.server.correlation.core.action;

import com.calvodex.ela.server.correlation.callback.ActionCallBack;
import com.calvodex.ela.server.correlation.core.constants.ActionType;
import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.core.matcher.CommonRelationMatcher;
import com.calvodex.ela.server.correlation.core.matcher.SharedFieldMatcher;
import com.calvodex.ela.server.correlation.core.matcher.UniqueFieldMatcher;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Validates the condition defined for an action
 */
public class ActionCondnvalidator implements CorrelationExecutor {

    private final Lock sync = new ReentrantLock(true);
    /**
     * Volatile and also written under sync; only QUEUED counts as busy.
     */
    private volatile ExecutorStatus status = ExecutorStatus.IDLE;
    private final ActionInput input;
    private final ActionCallBack successCallBack;
    private final RuleContainer container;

    private ActionCondnvalidator(ActionInput input, RuleContainer container,
            ActionCallBack successCallBack) {
        this.container = Objects.requireNonNull(container);
        this.input = Objects.requireNonNull(input);
        this.successCallBack = Objects.requireNonNull(successCallBack);
    }

    /**
     * Get an instance
     */
    public static ActionCondnvalidator get(ActionInput input, RuleContainer container, ActionCallBack successCallBack) {
        return new ActionCondnvalidator(input, container, successCallBack);
    }

    /**
     * Execute the condition validation based on the action type
     */
    @Override
    public void execute() {
        // When the callback says this identity needs no verification, nothing is matched or
        // registered.
        if (!successCallBack.skipVerification(input.getIdentity())) {
            // Types are tested by divisibility: divisible by SHARED's value means shared, by
            // UNIQUE's value unique, and a type divisible by both takes this branch and runs both
            // checks.
            if (input.getActiontype() % ActionType.SHARED.getValue() == 0) {
                boolean status = true;
                // Starts true so a shared-only action depends solely on the shared match below.
                if (input.getActiontype() % ActionType.UNIQUE.getValue() == 0) {
                    status = UniqueFieldMatcher.get().match(input.getIdentity(), input.getUniqueField(),
                            input.getActionDelimiter(), container);
                }
                Map<String, List<Map.Entry<Long, String>>> shFields = input.getSharedFieldRef();
                // Non-short-circuit &=: the shared matcher runs even when the unique check already
                // failed.
                status &= SharedFieldMatcher.get().match(input.getIdentity(), shFields, input.getActionDelimiter(),
                        container);
                if (status) {
                    successCallBack.register(input.getIdentity());
                    // Besides this action, every action ID referenced in any shared-field list is
                    // registered as well.
                    shFields.forEach((key, ref) -> {
                        ref.forEach(entry -> {
                            successCallBack.register(entry.getKey());
                        });
                    });
                }
            } else if (input.getActiontype() % ActionType.UNIQUE.getValue() == 0) {
                if (UniqueFieldMatcher.get().match(input.getIdentity(), input.getUniqueField(),
                        input.getActionDelimiter(), container)) {
                    successCallBack.register(input.getIdentity());
                }
            } else {
                // Neither shared nor unique: only the action delimiter is checked against this
                // identity's sorted container.
                SortedContainer doccontainer = container.getFieldDataContainer(input.getIdentity()).getContainer();
                if (CommonRelationMatcher.get().match(input.getActionDelimiter(), doccontainer)) {
                    successCallBack.register(input.getIdentity());
                }
            }
        }
    }

    @Override
    public void setStatus(ExecutorStatus status) {
        sync.lock();
        try {
            this.status = status;
        } finally {
            sync.unlock();
        }
    }

    @Override
    public boolean isBusy() {
        sync.lock();
        try {
            // Read under the same lock that setStatus takes.
            return this.status == ExecutorStatus.QUEUED;
        } finally {
            sync.unlock();
        }
    }

    @Override
    public Object getIdentity() {
        return input.getIdentity();
    }
}

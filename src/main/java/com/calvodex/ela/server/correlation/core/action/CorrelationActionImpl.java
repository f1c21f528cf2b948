/*
 * Accepts incoming logs for one configured action, stores the relevant data in the rule's field
 * data container and hands the action's executor to CorrelationActionExecutor for condition
 * checking. By default the executor is an ActionCondnvalidator built from the same input. process
 * filters by field criteria and, depending on the action type, stores either indexed field values
 * or just time and document ID. It then enqueues the executor, or records pending work while
 * execution is disabled, which enableExecution later releases. The getters expose the input's
 * configuration to CorrelationRuleContainer lookups.
 */
package com.calvodex.ela.server.correlation.core.action;

import com.calvodex.ela.server.correlation.callback.ActionCallBack;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ActionType;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationActionExecutor;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.core.matcher.FieldCriteriaMatcher;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds all information for correlation execution.
 */
public class CorrelationActionImpl implements CorrelationAction {

    private final ActionInput input;
    private final CorrelationExecutor executor;
    private final FieldDataContainer fieldDataContainer;
    /**
     * Starts true, so processed logs are enqueued immediately until disableExecution is called.
     */
    private final AtomicBoolean addActionInQueue = new AtomicBoolean(true);
    /**
     * Set when a log was stored while enqueueing was disabled; several such logs collapse into one
     * pending enqueue.
     */
    private final AtomicBoolean pendingProcess = new AtomicBoolean(false);
    private static final Logger LOGGER = Logger.getLogger(CorrelationActionImpl.class.getName());

    public CorrelationActionImpl(ActionInput input, ActionCallBack successCallBack, RuleContainer container) throws
            IllegalArgumentException {
        // container is null-checked here before the other constructor uses it.
        this(input, ActionCondnvalidator.get(input, Objects.requireNonNull(container), successCallBack), container);
    }

    public CorrelationActionImpl(ActionInput input, CorrelationExecutor executor, RuleContainer container) throws
            IllegalArgumentException {
        this.input = Objects.requireNonNull(input);
        // Runs before the validity check, so a null container fails with NullPointerException and
        // an invalid input with IllegalArgumentException.
        this.fieldDataContainer = container.getFieldDataContainer(input.getIdentity());
        this.executor = Objects.requireNonNull(executor);
        if (!input.isValid()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * assign the id with indexable data and put back to queue for execution
     */
    @Override
    public boolean process(Long time, Map<?, ?> log, String docID) {
        Map<String, List<String>> reversefieldTranslation = input.getReverseFieldConversion();
        // No field criteria means every log is accepted; otherwise the criteria are matched using
        // the reverse field conversion.
        if (input.getFieldCriteria() == null || FieldCriteriaMatcher.get().match(input.getFieldCriteria(), log,
                reversefieldTranslation)) {

            Map<String, String> fieldTranslation = input.getFieldConversion();
            if (input.getActiontype() % ActionType.SHARED.getValue() == 0 || input.getActiontype()
                    % ActionType.UNIQUE.getValue() == 0) {
                // Without a translation map each index field is stored under its own name; values
                // are lowercased strings and absent fields are skipped.
                if (fieldTranslation == null) {
                    for (String field : input.getIndexFields()) {
                        Object object = log.get(field);
                        if (object != null) {
                            String value = object.toString().toLowerCase();
                            fieldDataContainer.store(field, value, time, docID, log);
                        }
                    }
                } else {
                    for (String field : input.getIndexFields()) {
                        Object object = log.get(field);
                        // A field missing from the translation map keeps its name; e.g. log
                        // {Host=SRV1}, index field Host and translation {Host→host} store field
                        // host with value srv1.
                        String convertedField = fieldTranslation.get(field);
                        if (object != null) {
                            String value = object.toString().toLowerCase();
                            if (convertedField == null) {
                                fieldDataContainer.store(field, value, time, docID, log);
                            } else {
                                fieldDataContainer.store(convertedField, value, time, docID, log);
                            }
                        }
                    }
                }
            } else {
                // Other action types index no field values, only the event time and document ID.
                fieldDataContainer.store(time, docID);
            }
            Long ruleID = input.getRuleID();
            // Each accepted log counts as one inserted entry in the diagnostics map.
            int count = 1;
            if (CorrConfigInfo.getCorrelationDiagnosticsFlag()) {
                CorrelationDiagnosticsDataContainer.
                        addEntryToInsertedRuleMap(ruleID, input.getIdentity(), count);
            }
            /**
             * Adding the context in Executor Queue only when the corresponding event is stored in FieldContainer
             */
            if (addActionInQueue.get()) {
                CorrelationActionExecutor.put(executor);
            } else {
                pendingProcess.set(true);
            }
            return true;
        }
        // Rejected logs are neither stored nor enqueued.
        LOGGER.log(Level.FINE, "Criteria not satisfied : {0}", input.getIdentity());
        return false;
    }

    @Override
    public Long getNotificationID() {
        return input.getNotificationID();
    }

    @Override
    public int getActionType() {
        return input.getActiontype();
    }

    @Override
    public ActionDelimiter getActionDelimiter() {
        return input.getActionDelimiter();
    }

    @Override
    public UniqueFieldChain getUniqueField() {
        return input.getUniqueField();
    }

    @Override
    public Map<String, List<Map.Entry<Long, String>>> getSharedFieldRef() {
        return input.getSharedFieldRef();
    }

    @Override
    public void forceEnqueue() {
        // Enqueues regardless of addActionInQueue and leaves pendingProcess untouched.
        CorrelationActionExecutor.put(executor);
    }

    @Override
    public void enableExecution() {
        addActionInQueue.set(true);
        // Flushes at most one enqueue, however many logs were held back.
        if (pendingProcess.get()) {
            forceEnqueue();
            pendingProcess.set(false);
        }
    }

    @Override
    public void disableExecution() {
        addActionInQueue.set(false);
    }

    @Override
    public String toString() {
        return "CorrelationActionImpl{" + "input=" + input + ", executor=" + executor + '}';
    }
}

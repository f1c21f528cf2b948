/*
 * Holds one correlation rule's configuration and runtime state: its id and type, the configured
 * actions with their inputs and field sets, controller fields, the cross-action chain, and a map
 * from action config id to CorrelationActionImpl. It also carries the data store and the fair lock
 * through which callers serialize event processing for the rule. getLock and getProcessingControl
 * hand back that same lock.
 */
package com.calvodex.itsf.common.correlation.core.data;

import com.calvodex.itsf.common.correlation.core.action.ActionInput;
import com.calvodex.itsf.common.correlation.core.action.CorrelationActionImpl;
import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class RuleContainer  implements Serializable {
    
    private static final long serialVersionUID = 12345l;
    private static final Logger LOGGER = Logger.getLogger(RuleContainer.class.getName());

    /**
     * Fair lock that controls the processing of this rule.
     */
    private final Lock processingControl = new ReentrantLock(true);

    public void setDataStore(DataStore dataStore) {
	this.dataStore = dataStore;
    }

    /**
     * 
     * @return This is the lock that controls the event processing of corresponding rule.
     */
    public Lock getProcessingControl() {
	return processingControl;
    }

    public DataStore getDataStore() {
	return dataStore;
    }
    /**
     * A second fair lock, separate from processingControl; fairness grants the lock to waiting
     * threads in arrival order.
     */
    private final Lock sync = new ReentrantLock(true);
    private final Long ruleID;
    private final int ruleType;
    /**
     * Not set by the constructor, so it stays null until setDataStore is called.
     */
    private DataStore dataStore;

    private Map<Long, CorrelationActionImpl> action_container;
    private Map<Object, String> controllerFields;
    private Map<Long, String> variableControllerFields;

    private final Set<Long> configuredActions;
    private final Map<Long, Set<String>> fieldsInfo;
    private final Map<Long, ActionInput> actionInputDetails;

    private transient Runnable cleanupProcessor = null;
    private CrossActionChain crossActionChain;

    /**
     * The collections are stored as passed, not copied, so later changes by the caller show
     * through this container.
     */
    public RuleContainer(Long ruleID, int ruleType, CrossActionChain crossActionChain, Set<Long> configuredActions,
            Map<Long, ActionInput> actionInputDetails, Map<Long, Set<String>> fieldsInfo, Map<Object, String> controllerFields,
            Map<Long, String> variableControllerFields) {
        this.ruleID = ruleID;
        this.ruleType = ruleType;
        this.crossActionChain = crossActionChain;
        this.configuredActions = configuredActions;
        this.fieldsInfo = fieldsInfo;
        this.actionInputDetails = actionInputDetails;
        // The action map starts empty. It is filled through setAction_container, or by adding to
        // the map returned by getAction_container or getDirectMap, which is the same object.
        this.action_container = new HashMap<>();
        this.controllerFields = controllerFields;
        this.variableControllerFields = variableControllerFields;
    }

    public Map<Long, ActionInput> getActionInputDetails() {
        return this.actionInputDetails;
    }

    public Map<Long, CorrelationActionImpl> getAction_container() {
        return action_container;
    }

    public void setAction_container(Map<Long, CorrelationActionImpl> action_container) {
        this.action_container = action_container;
    }

    public Map<Long, Set<String>> getFieldsInfo() {
        return fieldsInfo;
    }

    /**
     * Replaces the cross action chain given at construction.
     */
    public void setCrossActionChain(CrossActionChain crossActionChain) {
        this.crossActionChain = crossActionChain;
    }

    /**
     * @return the processing control lock
     */
    public Lock getLock() {
        // Returns the same lock as getProcessingControl, so holding it through either getter
        // excludes callers of the other.
        return processingControl;
    }

    /**
     * Partial clean-up is not supported; always returns null.
     */
    Runnable getCleanupProcessor() {
        return null;
    }

    /**
     * @return the crossActionChain
     */
    public CrossActionChain getCrossActionChain() {
        return crossActionChain;
    }

    public FieldDataContainer getFieldDataContainer(Long actionConfigID) {
        // Requires an action registered under the id; a missing id yields null from the map, and
        // the call throws NullPointerException.
        return this.action_container.get(actionConfigID).getFieldDataContainer();
    }

    public CorrelationActionImpl getCorrelationAction(Long actionConfigID) {
        return this.action_container.get(actionConfigID);
    }

    public Map<Long, CorrelationActionImpl> getDirectMap() {
        return action_container;
    }

    public Set<Long> getConfiguredActions() {
        return configuredActions;
    }

    public Long getRuleID() {
        return ruleID;
    }

    public Map<Object, String> getControllerFields() {
	return controllerFields;
    }

    public void setControllerFields(Map<Object, String> controllerFields) {
	this.controllerFields = controllerFields;
    }

    @Override
    public String toString() {
        return action_container.toString();
    }

    /**
     * Clear the data that are available from the live data.
     */
    public void flushLiveData() {
        // Needs setDataStore to have been called first, since dataStore starts null; the clearing
        // itself is done by the store.
        this.dataStore.clearLiveData();
    }

    public int getRuleType() {
        return ruleType;
    }
}

/*
 * Holds the derived SortedContainers for one field and a set of field names to step through. A
 * selector whose controller belongs to another action takes its result from that controller's
 * field and never advances. Otherwise it is independent, and the execution handler moves it
 * forward using the iterator, field set and result setters exposed here. ActionSelector reads
 * getCurrentResult and marks the field broken when that result is empty. clean passes the chosen
 * ids down to every derived container.
 */
package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.data.ControllerFieldvalueSelector;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FieldSelectorImpl is used to pass current top id set to action selector entry.
 */
public class FeildSelectorImpl implements FieldSelector {

    public static final Logger LOGGER = Logger.getLogger(FeildSelectorImpl.class.getName());
    private final Map<String, SortedContainer> derivedContainer;
    /**
     * Field names still to be visited; the iterator walks this set and is rebuilt whenever the set
     * is changed through remove.
     */
    private Set<String> fieldSet;
    private Iterator<String> iterator;
    private final String currentFieldName;
    private final ControllerFieldvalueSelector controllerFieldvalueSelector;
    private SortedContainer currentResult = null;
    private FieldController controller = null;
    /**
     * isIndependent is set only in the constructors' else branch, and hasNext returns false while
     * it is unset.
     */
    private boolean isIndependent = false, isFieldBroken = false;
    private CorrelationExecutionHandler correlationExecutionHandler;

    public FeildSelectorImpl(Long actionId, String currentFieldName, Map<String, SortedContainer> derived, FieldController controller, ControllerFieldvalueSelector CFVS) {
        // CFVS is not checked here, but it is read two lines below to get the mapping field list,
        // so it must be present.
        if (actionId == null || currentFieldName == null || derived == null) {
            throw new NullPointerException();
        }
        this.currentFieldName = currentFieldName;
        this.controllerFieldvalueSelector = CFVS;

        this.fieldSet = controllerFieldvalueSelector.getMappingFieldList(currentFieldName);
        derivedContainer = derived;

        iterator = fieldSet.iterator();

        this.controller = controller;
        try{
            correlationExecutionHandler = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationExecutorHandlerClass();
        } catch(Exception e) {
            correlationExecutionHandler = null;
        }

        // Dependent case: the result is the derived entry named by the controller's field. For
        // example, a controller field "host" makes currentResult derived.get("host").
        if (controller != null && controller.getOwner() != actionId) {
            LOGGER.log(Level.FINER, "Selecting from controller(container)  {0}", currentResult);
            currentResult = derived.get(controller.getField());
        } else {
            isIndependent = true;
            // The handler receives this selector before the constructor returns, so it sees the
            // field set, iterator, controller and independent flag already assigned above.
            currentResult = correlationExecutionHandler.fieldSelectorNext(this);//move index by calling next
        }
    }

    /**
     * Builds a selector from a given field set, leaving currentFieldName and the value selector
     * null; it otherwise chooses its result in the same way as the first constructor.
     */
    public FeildSelectorImpl(Long actionId, Set<String> fieldSet, Map<String, SortedContainer> derived, FieldController controller) {
        if (actionId == null || fieldSet == null || derived == null) {
            throw new NullPointerException();
        }
            controllerFieldvalueSelector = null;
            currentFieldName = null;
            this.fieldSet = fieldSet;
            derivedContainer = derived;

            iterator = fieldSet.iterator();

            this.controller = controller;
            try{
                correlationExecutionHandler = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationExecutorHandlerClass();
            } catch(Exception e) {
                correlationExecutionHandler = null;
            }

            if (controller != null && controller.getOwner() != actionId) {
                LOGGER.log(Level.FINER, "Selecting from controller(container)  {0}", currentResult);
                currentResult = derived.get(controller.getField());
            } else {
                isIndependent = true;
                currentResult = correlationExecutionHandler.fieldSelectorNext(this);//move index by calling next
            }
    }


    @Override
    public SortedContainer remove(String key) {
        // Removing from the set makes the old iterator unusable, so a fresh one starts again from
        // the beginning. The derived container is returned even if the key was not in the set.
        fieldSet.remove(key);
        iterator = fieldSet.iterator();
        return derivedContainer.get(key);
    }

    public void setController(FieldController controller) {
        this.controller = controller;
    }


    public boolean isEmpty() {
        return fieldSet.isEmpty();
    }

    public ControllerFieldvalueSelector getControllerFieldvalueSelector(){
        return this.controllerFieldvalueSelector;
    }

    public boolean hasNext() {
        if (isIndependent) {
            return iterator.hasNext();
        }
        return false;
    }

    /**
     * Checks if the field selector container is exhausted
     * @return if it is the first iterator and next fields dont have the values generated yet
     */
    public boolean checkSelectorContainerStatus(){
        // True only for an independent selector whose value selector has further values and no
        // dependant field values yet. The short-circuit means a dependent selector never touches
        // the value selector.
        return  this.isIndependent && controllerFieldvalueSelector.hasNext() && controllerFieldvalueSelector.getFmcDependant_field_values() == null;
    }


    public SortedContainer getCurrentResult() {
        FeildSelectorImpl.LOGGER.log(Level.FINER, "getCurrentResult  {0}", currentResult);
        return currentResult;
    }

    @Override
    public String toString() {
        return "{ CONTAINER: " + derivedContainer + ", FIELDSET: " + fieldSet + ", CONTROLLER: " + controller + ", SELECTED:" + currentResult + " }";
    }

    public void clean(Long time, List<String> dataCopy) {
        // Clears the correlated ids for that time from every derived container, not just the one
        // currently selected.
        derivedContainer.forEach((key, value) -> value.clearCorrelatedActions(time, dataCopy));
    }

    public boolean isFieldBroken() {
        return isFieldBroken;
    }

    public void setFieldBroken(boolean fieldBroken) {
        isFieldBroken = fieldBroken;
    }

    public boolean setSelectorToThisField() {
        // A dependent selector returns false without asking the value selector to move.
        return isIndependent && controllerFieldvalueSelector.moveToNextField();
    }


    public Map<String, SortedContainer> getDerivedContainer() {
        return derivedContainer;
    }

    //Methods used at executionHandler
    public boolean isIndependent() {
        return isIndependent;
    }

    //Apply methods used at executionHandler
    public void setFieldSet(Set<String> fieldSet){
        this.fieldSet = fieldSet;
    }

    public void setIterator(Iterator<String> iterator){
        this.iterator = iterator;
    }

    public void setCurrentResult(SortedContainer currentResult){
        this.currentResult = currentResult;
    }

    public FieldController getController() {
        return this.controller;
    }

    public String getCurrentFieldName(){
        return this.currentFieldName;
    }

    public Set<String> getFieldSet(){
        return this.fieldSet;
    }

    public Iterator<String> getIterator(){
        return this.iterator;
    }
}

/*
 * Selects data for one field of an action from a shared map of derived containers keyed by field
 * value name. A selector whose controller belongs to a different action is dependent: it takes its
 * result straight from the container named by the controller's field and never advances. Otherwise
 * it is independent and walks its set of field names. Each step is performed by the
 * CorrelationExecutionHandler through the iterator, field set and current result exposed here.
 * Cleaning passes matched entries to every derived container.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.correlation.core.data.ControllerFieldvalueSelector;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FeildSelectorImpl implements FieldSelector {

    /**
     * The caller's map is stored by reference, so remove and clean act on the same map the caller
     * holds.
     */
    private final Map<String, SortedContainer> derivedContainer;
    private Iterator<String> iterator;
    private Set<String> fieldSet;
    private final String currentFieldName;
    private final ControllerFieldvalueSelector controllerFieldvalueSelector;
    private SortedContainer currentResult = null;
    private FieldController controller = null;
    private boolean isIndependent = false;
    /**
     * Set by ActionSelector.next: true when this field had no usable result on the last pass.
     */
    private boolean isFieldBroken = false;
    private  CorrelationExecutionHandler correlationExecutionHandler;

    public static final Logger LOGGER = Logger.getLogger(FeildSelectorImpl.class.getName());

    /**
     * Field names come from the value selector's mapping for currentFieldName; actionId, the name
     * and the derived map must be non-null.
     */
    public FeildSelectorImpl(final Long actionId, final String currentFieldName, Map<String, SortedContainer> derived, FieldController controller, final ControllerFieldvalueSelector controllerFieldvalueSelector) {
        if (null == actionId || null == currentFieldName || null == derived) {
            throw new NullPointerException();
        }
        this.currentFieldName = currentFieldName;
        this.controllerFieldvalueSelector = controllerFieldvalueSelector;
        this.fieldSet = controllerFieldvalueSelector.getMappingFieldList(currentFieldName);
        this.derivedContainer = derived;
        this.iterator = this.fieldSet.iterator();
        this.controller = controller;
        correlationExecutionHandler = (CorrelationExecutionHandler) ObjectFactory.getImplClassObj("CORRELATION_EXECUTION_HANDLER");
        // A controller owned by another action makes this selector dependent; a lookup failure
        // leaves the result null instead of propagating.
        if (null != controller && !actionId.equals(controller.getOwner())) {
            LOGGER.log(Level.FINER, "Selecting from controller(container)  {0}", currentResult);
            try{
                currentResult = derived.get(controller.getField());
            }catch(Exception e){
                currentResult = null;
            }

        } else {
            // The handler reads this object's field set and iterator, so it must run after they
            // are assigned above.
            isIndependent = true;
            currentResult = correlationExecutionHandler.fieldSelectorNext(this);
        }
    }

    /**
     * Variant built from an explicit field set, with no field name and no controller field value
     * selector; it chooses dependent or independent the same way.
     */
    public FeildSelectorImpl(final Long actionId, Set<String> fieldSet, Map<String, SortedContainer> derived, FieldController controller) {
        if (null == actionId || null == fieldSet || null == derived) {
            throw new NullPointerException();
        }
        this.controllerFieldvalueSelector = null;
        this.currentFieldName = null;
        this.fieldSet = fieldSet;
        this.derivedContainer = derived;
        this.iterator = this.fieldSet.iterator();
        this.controller = controller;
        correlationExecutionHandler = (CorrelationExecutionHandler) ObjectFactory.getImplClassObj("CORRELATION_EXECUTION_HANDLER");
        if (null != controller && !actionId.equals(controller.getOwner())) {
            LOGGER.log(Level.FINER, "Selecting from controller(container)  {0}", currentResult);
            try{
                currentResult = derived.get(controller.getField());
            }catch(Exception e){
                currentResult = null;
            }

        } else {
            isIndependent = true;
            currentResult = correlationExecutionHandler.fieldSelectorNext(this);
        }
    }

    @Override
    public SortedContainer remove(String key) {
        // A new iterator is taken so iteration restarts over the remaining names instead of
        // continuing with one created before the removal. Returns the derived container for the
        // removed name, or null if the map has none.
        this.fieldSet.remove(key);
        iterator = this.fieldSet.iterator();
        return derivedContainer.get(key);
    }

    public void setController(FieldController controller) {
        this.controller = controller;
    }

    @Override
    public boolean isEmpty() {
        return fieldSet.isEmpty();
    }

    @Override
    public ControllerFieldvalueSelector getControllerFieldvalueSelector() {
        return this.controllerFieldvalueSelector;
    }

    @Override
    public boolean hasNext() {
        // Dependent selectors never report further values, since their result is fixed by the
        // controller.
        if (isIndependent) {
            return iterator.hasNext();
        }
        return false;
    }

    @Override
    public boolean checkSelectorContainerStatus() {
        // True only for an independent selector whose value selector can advance and has no
        // dependant field values.
        return isIndependent && this.controllerFieldvalueSelector.hasNext() && controllerFieldvalueSelector.getFmcDependant_field_values() == null;
    }

    @Override
    public SortedContainer getCurrentResult() {
        LOGGER.log(Level.FINER, "getCurrentResult  {0}", currentResult);
        return currentResult;
    }

    @Override
    public String toString() {
        return "{ CONTAINER: " + derivedContainer + ", FIELDSET: " + fieldSet + ", CONTROLLER: " + controller
                + ", SELECTED:" + currentResult + " }";

    }

    @Override
    public void clean(final Long time, final List<String> dataCopy) {
        // Every derived container drops the given entries at that time, not only the one currently
        // selected.
        derivedContainer.forEach((key, value) -> {
            value.clearCorrelatedActions(time, dataCopy);
        });
    }

    @Override
    public boolean isFieldBroken() {
        return isFieldBroken;
    }

    @Override
    public void setFieldBroken(boolean isFieldBroken) {
        this.isFieldBroken = isFieldBroken;
    }

    @Override
    public boolean setSelectorToThisField() {
        // Dependent selectors return false without touching the value selector.
        return isIndependent && controllerFieldvalueSelector.moveToNextField();
    }

    @Override
    public Map<String, SortedContainer> getDerivedContainer() {
        return derivedContainer;
    }

    @Override
    public boolean isIndependent() {
        return isIndependent;
    }

    @Override
    public void setFieldSet(Set<String> fieldSet) {
        this.fieldSet = fieldSet;
    }

    @Override
    public void setIterator(Iterator<String> iterator) {
        this.iterator = iterator;
    }

    @Override
    public void setCurrentResult(SortedContainer currentResult) {
        this.currentResult = currentResult;
    }

    @Override
    public FieldController getController() {
        return this.controller;
    }

    @Override
    public String getCurrentFieldName() {
        return currentFieldName;
    }

    @Override
    public Set<String> getFieldSet() {
        return fieldSet;
    }

    @Override
    public Iterator<String> getIterator() {
        return iterator;
    }
}

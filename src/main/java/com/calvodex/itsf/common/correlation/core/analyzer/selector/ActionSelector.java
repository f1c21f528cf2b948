package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.data.ResponseContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action selector used to collect id sets from each field selector and correlates using multi field resolver.
 */
public class ActionSelector {

    private final Map<String, FieldSelector> container;
    private final Map<String, NonUniqueFieldSelector> nonUniqueContainer;
    private Map<String, FieldSelector> dependentContainers;
    protected SortedContainer currentResult = null;
    /**
     * Without a delimiter, a period of 0 and an occurrence of 1 are passed to the resolver.
     */
    private Long delimiterTime = 0l;
    private Integer delimiterOccurance = 1;
    private List<String> keyList;
    private int size;
    private boolean rotateNeeded = false;
    /**
     * Index of the field where the next rotation starts; size - 1 means the last field advances
     * first.
     */
    private int rotateInitiater;
    private CorrelationExecutionHandler correlationExecutionHandler;
    private boolean linkToFieldSelectorResetFlag=false;

    public ActionSelector(List<String> list, Map<String, FieldSelector> container, Map<String,NonUniqueFieldSelector> nonUniqueContainer, ActionDelimiter delimiter,boolean linkToFieldSelectorResetFlag) {
        this.container = container;
        this.nonUniqueContainer = nonUniqueContainer;
        keyList = list;
        size = keyList.size();
        rotateInitiater = size - 1;

        try{
            correlationExecutionHandler = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationExecutorHandlerClass();
        } catch(Exception e) {
            correlationExecutionHandler = null;
        }

        if (delimiter != null){
            delimiterTime = delimiter.getPeriod();
            delimiterOccurance = delimiter.getOccurrence();
        }
        this.linkToFieldSelectorResetFlag = linkToFieldSelectorResetFlag;

        // Sets the first result; rotateNeeded is still false here, so every field is read as it
        // stands without rotating.
        currentResult = next();
    }


    /**
     * Method is used to find next correlated action IdSet using given containers.
     *
     */
    public SortedContainer next() {

        currentResult = null;
        Map<String, SortedContainer> fillThis = new HashMap<>();


        if (rotateNeeded) {
            // With field selectors present, the handler advances fields from rotateInitiater. A
            // failed rotation means no further combination, so null is returned.
            if(container != null && container.size() != 0 && ! correlationExecutionHandler.actionSelectorPerformRotation(rotateInitiater,this))
                return null;
            // The flag is cleared only when non-unique selectors exist, so the block below then
            // resets rotateInitiater to the last field.
            if (!nonUniqueContainer.isEmpty()) {
                rotateNeeded = false;
            }
        }

        // Every key in keyList must map to a selector in container. The first field without a
        // result is marked broken and becomes the rotation start, and nothing is resolved.
        for (int index = 0; index < size; index ++) {
            String key = keyList.get(index);
            FieldSelector value = container.get(key);
            SortedContainer result = value.getCurrentResult();
            if (result == null || result.isEmpty()) {
                value.setFieldBroken(true);
                rotateNeeded = true;
                rotateInitiater = index;
                return null;
            }
            value.setFieldBroken(false); // Cleared again once the field yields a result after a rollover
            fillThis.put(key, result);
        }

        if (!container.isEmpty()) {
            currentResult = MultiFieldResolver.resolve(fillThis, nonUniqueContainer, delimiterTime, delimiterOccurance);
        } else {
            currentResult = MultiFieldResolver.resolve(nonUniqueContainer, delimiterTime, delimiterOccurance);
        }

        // Makes the next call rotate from the last field.
        if (!rotateNeeded) {
            rotateNeeded = true;
            rotateInitiater = size - 1;
        }
        return currentResult;
    }

    /***
     * Set External Dependents fields(fieldSelectors) via dependent action
     */
    void setDependentContainers(Map<String, FieldSelector> dependency) {
        this.dependentContainers = dependency;
    }

    /***
     * Reset External Dependents fields(fieldSelectors)
     */
    void resetDependentFields() {
        dependentContainers = null;
    }

    /**
     *  Update rotationInitiator edge index using next element reference in the field selectors
     */
    void updateRotationInitIndex() {
        if (!rotateNeeded) {
            return ;
        } else {
            // rotateInitiater only ever moves up here. Example: keys [a, b, c], rotateInitiater 0,
            // and b is the first with a next element, so it becomes 1.
            int index = getNextEntry();
            if (index > rotateInitiater)
                rotateInitiater = index;
        }
    }

    /**
     * return index value of the first field selector where a next element is reachable.
     */
    private int getNextEntry() {
        FieldSelector selector;
        String key;
        // Falls back to the last index when no field can advance; for an empty keyList this is -1.
        for (int i = 0; i < keyList.size(); i++) {
            key = keyList.get(i);
            selector = container.get(key);
            if (selector.hasNext()) {
                return i;
            }
        }
        return keyList.size() - 1;
    }


    /**
     * While the selector has further entries, moves it forward until an entry with a value is reached
     * and returns whether one was found.
     */
    public boolean moveToNextElement(FieldSelector selector) {
        // Skips entries for which the handler yields null; false once the selector is exhausted.
        while (selector.hasNext()) {
            if(correlationExecutionHandler.fieldSelectorNext(selector) != null)
                return true;
        }
        return false;
    }


    public SortedContainer getCurrentResult() {
        return currentResult;
    }

    @Override
    public String toString() {
        return container.toString();
    }

    /**
     * SortedContainer objects are used to perform clean up in correlation flow. After selection of IdSet,original idSet 
     * is filtered and only chosen ones are allowed to travel further, remaining data is cleared using this method.
     */
    public void clean(ResponseContainer sContainer) {

        SortedContainer original = sContainer.getOriginalContainer();

        sContainer.getSelectedData().forEach((time, limit)-> {
            List<String> originalData = original.get(time);
            // Keeps the first limit ids of the original list at that time. Example: limit 2 with
            // [x, y, z] keeps [x, y]. The list must hold at least limit ids.
            List<String> data = new ArrayList<>(limit.intValue());
            for(int index = 0; index < limit.intValue(); index ++)
                data.add(originalData.get(index));

            // The same kept list is passed to field, non-unique and dependent selectors.
            container.forEach((key, value) -> value.clean(time, data));
            nonUniqueContainer.forEach((key, value) -> value.clean(time, data));

            if (dependentContainers != null) {
                dependentContainers.forEach((key, value) -> value.clean(time, data));
            }
        });

    }

    /**
     * Checks if action selector could not proceed to generate next correlation data as it required to check again with previous values
     * @return true if action selector is restricted by nonUniqueFields
     */
    public boolean isFieldBrokenByNonUnique() {
        // True when there are no non-unique selectors, when field selectors exist but cannot
        // produce more, or when the last next() gave nothing.
        return nonUniqueContainer.isEmpty() || (size > 0 && ! hasNextInContainer()) || currentResult == null;
    }

    /**
     * Checks if all the containers in the container are eligible for generation
     * @return true if action selector containers are having values
     */
    private boolean hasNextInContainer() {
        if (size == 0) {
            return false;
        }
        FieldSelector fieldSelector = container.get(keyList.get(0));

        // An exhausted, broken first field ends generation whatever the other fields hold.
        if (!fieldSelector.hasNext() && fieldSelector.isFieldBroken()) {
            return false;
        }

        for(String key : keyList) {
            FieldSelector selector = container.get(key);
            if(selector.isEmpty() || selector.getCurrentResult() == null)
                return false;
        }
        return true;
    }

    public int getSize() {
        return size;
    }

    //Methods used at executionHandler
    public List<String> getKeyList(){
        return keyList;
    }

    public Map<String, FieldSelector> getContainer(){
        return container;
    }

    //Apply methods used at executionHandler
    public void setRotateNeeded(boolean b){
        rotateNeeded = b;
    }

    public void setCurrentResult(SortedContainer currentResult){
        this.currentResult = currentResult;
    }

    public Map<String, NonUniqueFieldSelector> getNonUniqueContainer() {
        return this.nonUniqueContainer;
    }

    public boolean getLinkToFieldSelectorResetFlag() {
        return this.linkToFieldSelectorResetFlag;
    }
}

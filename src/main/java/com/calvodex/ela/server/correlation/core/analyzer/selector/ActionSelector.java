/*
 * Combines the current results of several field selectors, taken in keyList order, into one sorted
 * result for an action, and steps through combinations by rotating those selectors. next() gathers
 * each field's current result and resolves them, together with the non-unique selectors, through
 * MultiFieldResolver using the delimiter period and occurrence. When a field has no result, next()
 * records which index broke, so the following call asks the CorrelationExecutionHandler to rotate
 * from there. clean() removes matched data from every field, non-unique and dependent selector.
 * The handler is looked up through ObjectFactory, and the first result is computed in the
 * constructor.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionSelector {

    private final Map<String, FieldSelector> container;
    private final Map<String,NonUniqueFieldSelector> nonUniqueContainer;
    private Map<String, FieldSelector> dependentContainers;
    protected SortedContainer currentResult = null;
    /**
     * Defaults used when no delimiter is given: period 0 and occurrence 1.
     */
    private Long delimiterTime = 0L;
    private Integer delimiterOccurance = 1;
    private List<String> keyList;
    private int size;
    /**
     * rotateNeeded and rotateInitiater carry state between next() calls: whether the handler must
     * rotate selectors first, and the field index the rotation starts from.
     */
    private boolean rotateNeeded = false;
    private int rotateInitiater;
    private CorrelationExecutionHandler correlationExecutionHandler;
    private boolean linkToFieldSelectorResetFlag = false;


    public ActionSelector(List<String> list, Map<String, FieldSelector> container,Map<String,NonUniqueFieldSelector> nonUniqueContainer, ActionDelimiter delimiter,boolean linkToFieldSelectorResetFlag) {
        this.container = container;
        this.nonUniqueContainer = nonUniqueContainer;
        this.keyList = list;
        size = keyList.size();
        rotateInitiater = size - 1;
        correlationExecutionHandler = (CorrelationExecutionHandler) ObjectFactory.getImplClassObj("CORRELATION_EXECUTION_HANDLER");
        if(delimiter != null){
            delimiterTime = delimiter.getPeriod();
            delimiterOccurance = delimiter.getOccurrence();
        }
        this.linkToFieldSelectorResetFlag = linkToFieldSelectorResetFlag;
        // next() runs last so that keyList, size, the handler and the delimiter values it reads
        // are already set.
        currentResult = next();
    }

    /**
     * Returns null either when rotation fails or when some field has no current result. Every key
     * in keyList must map to a selector in container, and nonUniqueContainer must be non-null.
     */
    public SortedContainer next() {
        currentResult = null;
        Map<String, SortedContainer> fillThis = new HashMap<>();
        // With non-unique selectors present the flag is cleared after a rotation, so the block
        // further down sets it again and resets the start index to the last field.
        if (rotateNeeded){
            if(container != null && container.size() != 0 && !correlationExecutionHandler.actionSelectorPerformRotation(rotateInitiater, this))
                return null;
            if(!nonUniqueContainer.isEmpty())
                rotateNeeded = false;
        }

        for (int index = 0; index < size; index++) {
            String key = keyList.get(index);
            FieldSelector value = container.get(key);
            SortedContainer result = value.getCurrentResult();
            // Example: with keys [a, b, c] and b's result empty, b is marked broken,
            // rotateInitiater becomes 1 and the call returns null without resolving.
            if (result == null || result.isEmpty()) {
                value.setFieldBroken(true);
                rotateNeeded = true;
                rotateInitiater = index;
                return null;
            } else {
                value.setFieldBroken(false);
            }
            fillThis.put(key, result);
        }
        if(!container.isEmpty()) {
            currentResult = MultiFieldResolver.resolve(fillThis,nonUniqueContainer, delimiterTime, delimiterOccurance);
        } else {
            currentResult = MultiFieldResolver.resolve(nonUniqueContainer, delimiterTime, delimiterOccurance);
        }
        // After a pass with no pending rotation, the next call rotates starting from the last
        // field, index size - 1.
        if (rotateNeeded == false) {
            rotateNeeded = true;
            rotateInitiater = size - 1;
        }
        return currentResult;
    }

    void setDependentContainers(Map<String, FieldSelector> dependency) {
        dependentContainers = dependency;
    }

    void resetDependentFields() {
        dependentContainers = null;
    }

    /**
     * Only raises rotateInitiater, never lowers it. Example: with the initiater at 0 and the first
     * selector able to advance at index 2, it becomes 2; if no selector can advance, getNextEntry
     * gives the last index.
     */
    void updateRotationInitIndex() {
        if (rotateNeeded) {
            int index = getNextEntry();
            if (index > rotateInitiater) {
                rotateInitiater = index;
            }
        }
    }

    private int getNextEntry() {
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            FieldSelector selector = container.get(key);
            if (selector.hasNext()) {
                return i;
            }
        }
        return keyList.size() - 1;
    }

    /**
     * Advances the selector through the handler until it yields a non-null result; returns false
     * once the selector has no further values.
     */
    public boolean moveToNextElement(FieldSelector selector) {
        while (selector.hasNext()) {
            if (correlationExecutionHandler.fieldSelectorNext(selector) != null) {
                return true;
            }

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
     * For each selected time, the first limit entries of the original list at that time are copied
     * and passed to every selector. Example: limit 2 over [x, y, z] passes [x, y]. The copy is a
     * separate list, so changes the clean calls make to the original list do not alter it. The
     * limit must not exceed that list's size.
     */
    public void clean(ResponseContainer sContainer ) {
        SortedContainer original = sContainer.getOriginalContainer();
        sContainer.getSelectedData().forEach((time,limit) -> {
            List<String> originalData = original.get(time);
            List<String> dataCopy = new ArrayList<>( limit.intValue() );
            for(int index = 0; index < limit.intValue(); ++index) {
                dataCopy.add(originalData.get(index));
            }
            container.forEach((key,value) -> {
                value.clean(time, dataCopy);
            });
            nonUniqueContainer.forEach((key, value) -> {
                value.clean(time, dataCopy);
            });
            if(dependentContainers != null) {
                dependentContainers.forEach((key, value) -> {
                    value.clean(time, dataCopy);
                });
            }
        });
    }

    /**
     * Returns true whenever there are no non-unique selectors. Otherwise a break is reported only
     * when there is no current result, except that fields present with hasNextInContainer false
     * also count as broken.
     */
    public boolean isFieldBrokenByNonUnique(){
        if(!nonUniqueContainer.isEmpty()) {
            if(size <= 0) {
                return currentResult == null;
            } else if(hasNextInContainer()) {
                return currentResult == null;
            } else
                return true;
        }
        return true;
    }

    /**
     * True only when fields exist, the first field can advance or is not broken, and every field
     * is non-empty with a current result.
     */
    private boolean hasNextInContainer() {
        if(size == 0) {
            return false;
        } else {
            FieldSelector fieldSelector = container.get(keyList.get(0));
            if(fieldSelector.hasNext() || ! fieldSelector.isFieldBroken()) {
                for(String key : keyList) {
                    FieldSelector selector = container.get(key);
                    if(selector.isEmpty() || selector.getCurrentResult() == null) {
                        return false;
                    }
                }
                return true;
            } else
                return false;
        }
    }

    public int getSize() {
        return size;
    }

    public List<String> getKeyList() {
        return keyList;
    }

    public Map<String, FieldSelector> getContainer() {
        return container;
    }

    public void setRotateNeeded(boolean b) {
        this.rotateNeeded = b;
    }

    public void setCurrentResult(SortedContainer currentResult) {
        this.currentResult = currentResult;
    }

    public Map<String,NonUniqueFieldSelector> getNonUniqueContainer() {
        return nonUniqueContainer;
    }

    public boolean getLinkToFieldSelectorResetFlag() {
        return linkToFieldSelectorResetFlag;
    }

}

/*
 * Builds per-action selectors from limit maps and preprocessed container data, then drives them as
 * a nested, odometer-like iteration over field values. createRuleContainerSelector first links
 * shared fields across actions to common FieldController objects, then calls
 * createActionContainerSelector for each action. That method trims each field source's container
 * to its limit and delimiter, and gives every unique field a FeildSelectorImpl that shares one
 * ControllerFieldvalueSelector. At run time actionSelectorReset reinitializes the shared cursor
 * and all selectors, and actionSelectorPerformRotation advances selectors from right to left with
 * carry. fieldSelectorReset and fieldSelectorNext pick keys and skip empty ones; independent
 * selectors record their chosen key on the FieldController, so dependent selectors sharing it read
 * the same key's container.
 */
package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.action.CorrelationActionImpl;
import com.calvodex.itsf.common.correlation.core.analyzer.SkipDataAnalyzer;
import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.itsf.common.correlation.core.data.ControllerFieldvalueSelector;
import com.calvodex.itsf.common.correlation.core.data.FieldDataContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.core.matcher.CommonRelationMatcher;
import com.calvodex.itsf.common.correlation.data.PreProcessDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * This class handles CorrelationExecutionHandler Interface.
 *
 * @see FieldSelector
 * @see ActionSelector
 * @see FeildSelectorImpl
 * @see FieldController
 * @see NonUniqueFieldSelector
 * @see java.util.Map
 */
public class HighThroughPutExecutor implements CorrelationExecutionHandler {

    /**
     * To check the whether has the next element
     *
     * @param actionSelector
     * @return
     */
    @Override
    public boolean actionSelectorHasNext(ActionSelector actionSelector) {
        // With no regular field selectors there is nothing to iterate, so the action reports no
        // further combination.
        if (actionSelector.getSize() == 0) {
            return false;
        }
        try {
            // The selector at index 0 of the key list decides the fast paths: one that is
            // exhausted and broken ends iteration, and one whose checkSelectorContainerStatus
            // holds reports more data without polling the rest.
            FieldSelector fieldSelector = actionSelector.getContainer().get(actionSelector.getKeyList().get(0));
            if (!fieldSelector.hasNext() && fieldSelector.isFieldBroken()) {
                return false;
            }
            if (fieldSelector.checkSelectorContainerStatus()) {
                return true;
            }
            // Otherwise more data exists if any selector still has a next value, but one empty
            // selector makes the whole combination impossible, so every selector is visited even
            // after one reports true; the non-short-circuit OR also calls hasNext on each of them.
            AtomicBoolean flag = new AtomicBoolean();
            for (String key : actionSelector.getKeyList()) {
                FieldSelector selector = actionSelector.getContainer().get(key);
                if (selector.isEmpty()) {
                    return false;
                }
                flag.set(flag.get() | selector.hasNext());
            }
            return flag.get();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * The performRotation is used to perform rotation among the FieldSelectors.
     * There will be cyclic rotation among the selectors.
     * The Rotated value will be only the controllerFieldvalueSelector of the controller
     *
     * @param position
     * @param actionSelector
     * @return
     */
    @Override
    public boolean actionSelectorPerformRotation(int position, ActionSelector actionSelector) {
        // An empty action has nothing to rotate.
        if (actionSelector.getSize() == 0) {
            return false;
        }
        // Works like an odometer carry, where position must be a valid index into the key list.
        // The selector there is advanced; when it cannot move, the walk steps left until one
        // advances, and every selector to its right is then reset. Example with keys [a, b, c] and
        // position 2: if c is exhausted and b advances, c is reset; if a, b and c are all
        // exhausted, control falls to moveFieldSelectorsToNextElement.
        while (true) {
            FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(position));
            // The selector whose key equals the shared controller field name is never advanced
            // here; it is stepped over, and if it sits at index 0 the walk ends by moving the
            // first selector to its next element.
            if (selector.getControllerFieldvalueSelector().getControllerField().equals(actionSelector.getKeyList().get(position))) {
                position = position - 1;
                if (position >= 0) {
                    continue;
                }
                return moveFieldSelectorsToNextElement(actionSelector);
            }
            // A successful advance resets every selector to its right, except the controller field
            // one, and reports that a new combination is ready.
            if (actionSelector.moveToNextElement(selector)) {
                actionSelectorResetAllRightAfter(position, actionSelector);
                return true;
            }
            // Carry to the next selector on the left; running past index 0 means no listed
            // selector could advance.
            position = position - 1;
            if (position < 0) {
                return moveFieldSelectorsToNextElement(actionSelector);
            }
        }
    }

    /**
     * The moveFieldSelectorsToNextElement is used to move to next value of the FieldSelector.
     * The FieldSelector will be reset after moving the field value
     *
     * @param actionSelector
     * @return
     */
    public boolean moveFieldSelectorsToNextElement(ActionSelector actionSelector) {
        // The selector at index 0 is moved with setSelectorToThisField, and false there means the
        // action is exhausted. On success all selectors, index 0 included, are reset from the last
        // index down to 0 so they pick up the new position.
        FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(0));
        boolean status = selector.setSelectorToThisField();
        if (!status)
            return false;
        resetAllToLeftOf(actionSelector.getSize() - 1, actionSelector);
        return true;
    }

    /**
     * To Reset values from the field Selector of particular row to remaining all rows
     *
     * @param position
     * @param actionSelector
     */
    private void resetAllToLeftOf(int position, ActionSelector actionSelector) {
        // Counts down from position to 0 inclusive, so passing size - 1 resets every selector,
        // right to left.
        for (int index = position; index >= 0; index--) {
            fieldSelectorReset(actionSelector.getContainer().get(actionSelector.getKeyList().get(index)), actionSelector.getLinkToFieldSelectorResetFlag());
        }
    }


    /**
     * The actionSelectorReset method is used to reindex all the field values to the correct dependencies.
     */
    @Override
    public boolean actionSelectorReset(ActionSelector actionSelector) {
        // Non-unique selectors are reinitialized only when the action was not broken by a
        // non-unique field. An action made only of non-unique fields then succeeds here, while one
        // broken by non-unique data with no regular selectors reaches the false below.
        if (!actionSelector.isFieldBrokenByNonUnique()) {
            Map<String, NonUniqueFieldSelector> nonUniqueContainer = actionSelector.getNonUniqueContainer();
            Iterator itr = nonUniqueContainer.keySet().iterator();
            while (itr.hasNext()) {
                NonUniqueFieldSelector nonUniqueFieldSelector = nonUniqueContainer.get(itr.next());
                nonUniqueFieldSelector.reinitializeNonUniqueFieldSelector();
            }
            if (actionSelector.getSize() == 0) {
                return true;
            }
        }
        if (actionSelector.getSize() == 0) {
            return false;
        }
        FieldSelector fieldSelector = actionSelector.getContainer().get(actionSelector.getKeyList().get(0));
        // All FeildSelectorImpl instances of an action share one ControllerFieldvalueSelector, so
        // resetting its cursor and FMC dependant values through the first selector resets them for
        // every selector.
        fieldSelector.getControllerFieldvalueSelector().reinitializeFieldCursor();
        fieldSelector.getControllerFieldvalueSelector().setFmcDependant_field_values();
        // Dependent selectors are reset before independent ones, so during this pass
        // getController().getField() still returns the key recorded by the previous independent
        // selection; the second pass then picks fresh keys and records them on the controllers.
        for (int index = 0; index < actionSelector.getSize(); index++) {
            FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(index));
            if (!selector.isIndependent()) {
                fieldSelectorReset(selector, actionSelector.getLinkToFieldSelectorResetFlag());
            }
        }
        for (int index = 0; index < actionSelector.getSize(); index++) {
            FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(index));
            if (selector.isIndependent()) {
                fieldSelectorReset(selector, actionSelector.getLinkToFieldSelectorResetFlag());
            }
        }
        // With every selector reset no rotation is pending, and the first combination is computed
        // at once as the current result.
        actionSelector.setRotateNeeded(false);
        actionSelector.setCurrentResult(actionSelector.next());
        return true;
    }


    /**
     * The actionSelectorResetAllRightAfter method is used to reinitialize the field values to the remaining all FieldSelectors after a specified row.
     *
     * @param position
     * @param actionSelector
     */
    @Override
    public void actionSelectorResetAllRightAfter(int position, ActionSelector actionSelector) {
        // Starts just after position and skips the selector keyed by the shared controller field
        // name, matching actionSelectorPerformRotation, which never advances that selector either.
        for (int index = position + 1; index < actionSelector.getSize(); index++) {
            String field = actionSelector.getKeyList().get(index);
            FieldSelector fieldSelector = actionSelector.getContainer().get(field);
            if (!fieldSelector.getControllerFieldvalueSelector().getControllerField().equals(field)) {
                fieldSelectorReset(fieldSelector, actionSelector.getLinkToFieldSelectorResetFlag());
            }
        }
    }


    /**
     * The fieldSelectorReset is used to initialize FieldSelectors to the correct controllerField dependencies.
     * The fieldSet will be reset to the new value.
     *
     * @param fieldSelector
     * @return
     */
    public boolean fieldSelectorReset(FieldSelector fieldSelector, boolean linkToFieldSelectorReset) {
        ControllerFieldvalueSelector controllerFieldvalueSelector = fieldSelector.getControllerFieldvalueSelector();
        // When FMC dependant values are set, the candidate keys come from them for this selector's
        // field; otherwise they come from the controller's mapping field list. A fresh iterator
        // over that set restarts the selector from its first key.
        Set<String> fieldSet = (controllerFieldvalueSelector.getFmcDependant_field_values() != null ?
                controllerFieldvalueSelector.getFmcDependant_field_values(fieldSelector.getCurrentFieldName()) : controllerFieldvalueSelector.getMappingFieldList(fieldSelector.getCurrentFieldName()));
        fieldSelector.setFieldSet(fieldSet);
        fieldSelector.setIterator(fieldSelector.getFieldSet().iterator());
        // An independent selector chooses its own first non-empty key, which fieldSelectorNext
        // also records on its controller.
        if (fieldSelector.isIndependent()) {
            fieldSelector.setCurrentResult(fieldSelectorNext(fieldSelector));
        } else {
            // A dependent selector does not iterate. When any selector in the action is
            // independent (the link flag), it first aligns the shared ControllerFieldvalueSelector
            // with the key its controller holds: as the current field for the controller field's
            // own selector, otherwise through an FMC dependant-value check.
            if (linkToFieldSelectorReset) {
                if (controllerFieldvalueSelector.getControllerField().equalsIgnoreCase(fieldSelector.getCurrentFieldName())) {
                    controllerFieldvalueSelector.setContollerFieldCurrentField(fieldSelector.getController().getField());
                } else {
                    controllerFieldvalueSelector.checkForDependantValueinFMC(fieldSelector.getCurrentFieldName(), fieldSelector.getController().getField());
                }
            }
            FeildSelectorImpl.LOGGER.log(Level.FINER, "Selecting from controller(reset)  {0}", fieldSelector.getCurrentResult());
            // The result is the derived container under the controller's current key; it can be
            // null if the controller holds no key yet or this selector's sources lack that key.
            fieldSelector.setCurrentResult(fieldSelector.getDerivedContainer().get(fieldSelector.getController().getField()));
        }
        return true;
    }


    /**
     * The fieldSelectorNext is used to return next field value of the particular fieldSelector.
     *
     * @param fieldSelector
     * @return
     */
    @Override
    public SortedContainer fieldSelectorNext(FieldSelector fieldSelector) {
        ControllerFieldvalueSelector controllerFieldvalueSelector = fieldSelector.getControllerFieldvalueSelector();
        // The current result is cleared first, so a null return also leaves the selector with no
        // result.
        fieldSelector.setCurrentResult(null);
        while (true) {
            String key = findKey(fieldSelector);
            FeildSelectorImpl.LOGGER.log(Level.FINER, "Key selected  {0}", key);
            if (key == null) {
                return null;
            }
            // For the controller field's own selector under FMC dependant values, the shared
            // cursor's current field is moved to each key taken, before that key's data is
            // checked.
            if ((controllerFieldvalueSelector.getFmcDependant_field_values() != null)
                    && ((controllerFieldvalueSelector.getControllerField()).equalsIgnoreCase(fieldSelector.getCurrentFieldName()))
                    && !((controllerFieldvalueSelector.getCurrentField()).equalsIgnoreCase(key))) {
                controllerFieldvalueSelector.setCurrentField(key);
            }
            SortedContainer result = fieldSelector.getDerivedContainer().get(key);
            if (result != null && !result.isEmpty()) {
                // Only an independent selector that has a controller records the chosen key, which
                // dependent selectors sharing that controller then read in fieldSelectorReset.
                if (fieldSelector.isIndependent() && fieldSelector.getController() != null) {
                    fieldSelector.getController().addField(key);
                }
                fieldSelector.setCurrentResult(result);
                return result;
            }
            FeildSelectorImpl.LOGGER.log(Level.FINER, "removing field  {0}", key);
            // A key whose container is missing or empty is removed from the current field set
            // through the iterator. The shared cursor is then moved on, and if it cannot move no
            // value remains.
            fieldSelector.getIterator().remove();
            if (!fieldSelector.getControllerFieldvalueSelector().removeAndMoveToNextField()) {
                return null;
            }
            // The loop retries with the mapping field list for the new cursor position, taken from
            // the mapping list even when FMC dependant values were used at reset.
            fieldSelector.setFieldSet(fieldSelector.getControllerFieldvalueSelector().getMappingFieldList(fieldSelector.getCurrentFieldName()));
            fieldSelector.setIterator(fieldSelector.getFieldSet().iterator());
        }
    }


    /**
     * Returns the iterator's next key, or null when the selector has no more, which
     * fieldSelectorNext treats as exhaustion.
     */
    public String findKey(FieldSelector fieldSelector) {
        if (fieldSelector.hasNext()) {
            return fieldSelector.getIterator().next();
        }
        return null;
    }


    /**
     * This method returns the selector Object for each controller field
     *
     * @param limitMap
     * @param dataHandler
     * @return selector Object
     */
    @Override
    public RuleSelector createRuleContainerSelector(Map<Long, Map<String, Map<String, Long>>> limitMap, PreProcessDataHandler dataHandler) {
        Map<Long, ActionSelector> actionSelectorMap = new HashMap<>();
        Map<Long, Map<String, FieldController>> fieldControllerMap = new HashMap<>();
        // First pass: for each action with shared field data, each shared field gets a
        // FieldController. It is reused from a referenced action already processed or newly
        // created, so fields linked across actions share one controller object, and the action
        // list order decides which action creates it.
        for (Long actionID : dataHandler.getActionList()) {
            Map<String, List<Map.Entry<Long, String>>> sharedFieldRef = dataHandler.getSharedFieldData(actionID);
            if (sharedFieldRef != null) {
                final Map<String, FieldController> actionShFieldMap;
                if (fieldControllerMap.containsKey(actionID)) {
                    actionShFieldMap = fieldControllerMap.get(actionID);
                } else {
                    actionShFieldMap = new HashMap<>();
                    fieldControllerMap.put(actionID, actionShFieldMap);
                }
                sharedFieldRef.forEach((field, ref) -> actionShFieldMap.put(field, findSharedFieldFef(actionID, fieldControllerMap, ref)));
            }
        }
        PreProcessDataSelector.LOGGER.log(Level.FINER, "fieldControllerMap : {0}", fieldControllerMap);
        // Second pass: allMatch stops at the first action whose selector cannot be built, so later
        // actions are not built and the whole rule yields null.
        if (!dataHandler.getActionList().stream().allMatch((actionID) -> {
            FieldDataContainer fieldDataContainer = ((CorrelationActionImpl) dataHandler.getOriginalContainer().get(actionID)).getFieldDataContainer();
            Map<String, Map<String, SortedContainer>> actionContainer = fieldDataContainer.getDirectMap();
            ActionDelimiter delimiter = dataHandler.getActionDelimiter(actionID);
            Map<String, FieldController> controllerMap = fieldControllerMap.get(actionID);
            Map<String, Map<String, Long>> actionLimitMap = limitMap.get(actionID);
            PreProcessDataSelector.LOGGER.log(Level.FINER, "Action Map : {0}", actionLimitMap);
            ActionSelector selector = createActionContainerSelector(actionID, delimiter, actionLimitMap, controllerMap, actionContainer, dataHandler, fieldDataContainer.getControllerField());
            if (selector == null) {
                return Boolean.FALSE;
            }
            actionSelectorMap.put(actionID, selector);
            return Boolean.TRUE;
        })) {
            PreProcessDataSelector.LOGGER.log(Level.FINER, "Invalid Rule container returned for : {0}", dataHandler.getActionList());
            return null;
        }
        PreProcessDataSelector.LOGGER.log(Level.FINER, "Rule container selected : {0}", actionSelectorMap);
        return new RuleSelector(dataHandler.getActionList(), actionSelectorMap);
    }

    /**
     * Scans the references in list order and returns the first controller already registered for
     * the remote action and field. Example: for refs [(2, x), (3, y)] with only action 3's y
     * registered, action 3's controller is returned; with neither registered, a new
     * HighThroughPutFieldController owned by actionID is returned.
     */
    public FieldController findSharedFieldFef(Long actionID, Map<Long, Map<String, FieldController>> fieldControllerMap, List<Map.Entry<Long, String>> ref) {
        for (int size = ref.size(), index = 0; index < size; index++) {
            final Map.Entry<Long, String> refEntry = ref.get(index);
            final Long remoteActionID = refEntry.getKey();
            final String remoteField = refEntry.getValue();
            Map<String, FieldController> fieldMap = fieldControllerMap.get(remoteActionID);
            if (fieldMap != null && fieldMap.containsKey(remoteField)) {
                return fieldMap.get(remoteField);
            }
        }
        return new HighThroughPutFieldController(actionID);
    }

    /**
     * It returns the Selector Object for each controller field
     *
     * @param actionID
     * @param delimiter
     * @param limitMap
     * @param controllerMap
     * @param actionContainer
     * @param dataHandler
     * @param controllerField
     * @return
     */
    public static ActionSelector createActionContainerSelector(Long actionID, ActionDelimiter delimiter, Map<String, Map<String, Long>> limitMap, Map<String, FieldController> controllerMap, Map<String, Map<String, SortedContainer>> actionContainer, PreProcessDataHandler dataHandler, String controllerField) {
        UniqueFieldChain chaine = dataHandler.getUniqueFieldChain(actionID);
        PreProcessDataSelector.LOGGER.log(Level.FINER, "The controllerMap {0}", controllerMap);
        Map<String, FieldSelector> seclectorsMap = new HashMap<>();
        ControllerFieldvalueSelector controllerFieldvalueSelector = new ControllerFieldvalueSelector();
        Map<String, NonUniqueFieldSelector> nonUniqueSeclectorsMap = new HashMap<>();
        Map<String, Map<String, Map<String, Long>>> fieldMappingContainer = new LinkedHashMap<>();
        AtomicBoolean linkToFieldSelectorResetFlag = new AtomicBoolean(Boolean.FALSE);
        // The controller field is moved to the front so it is processed first: its pass fills
        // fieldMappingContainer and configures the shared ControllerFieldvalueSelector before any
        // FeildSelectorImpl is built with it. When non-null, controllerField must be a key of
        // limitMap; otherwise indexOf gives -1 and remove throws IndexOutOfBoundsException.
        List<String> fields = new ArrayList<>(limitMap.keySet());
        if (null != controllerField) {
            int itemPos = fields.indexOf(controllerField);
            fields.remove(itemPos);
            fields.add(0, controllerField);
        }
        // A field is kept only if at least one of its sources survives trimming. A field with
        // none, or any exception while building, makes allMatch fail and the method return null.
        if (!fields.stream().allMatch((entry) -> {
            try {
                final String field = entry;
                final boolean isControllerField = field.equals(controllerField);
                final boolean isNonUnique = chaine != null && chaine.isNonUnique(field);
                Map<String, Long> fieldSourceMap = limitMap.get(field);
                Map<String, SortedContainer> originalfieldSourceMap = actionContainer.get(field);
                Map<String, SortedContainer> derivedfieldSourceMap = new ConcurrentHashMap<>();
                fieldSourceMap.forEach((fieldSource, containerLimit) -> {
                    SortedContainer container = originalfieldSourceMap.get(fieldSource);
                    Map<String, Map<String, Long>> mappingContainer = null;
                    // Only the controller field carries a field mapping container into the trimmed
                    // copy and into fieldMappingContainer.
                    if (isControllerField) {
                        mappingContainer = container.getFieldMappingContainer();
                    }
                    // Without a delimiter, each source is cut to its entries up to containerLimit
                    // (headMap with the inclusive flag) and kept without a relation check.
                    if (delimiter == null) {
                        container = SortedContainer.getCustomContainer(container.headMap(containerLimit, Boolean.TRUE), false, mappingContainer, container.getDataMarker());
                        initializeFieldData(derivedfieldSourceMap, fieldMappingContainer, mappingContainer, fieldSource, container, isControllerField);
                        return;
                    }
                    Long startPoint = null;
                    // For an occurrence above 1, the container starts at the point
                    // SkipDataAnalyzer finds and runs to containerLimit via subMap. When no point
                    // is found, or the occurrence is 1 or less, the plain headMap cut is used.
                    if (delimiter.getOccurrence() > 1) {
                        if ((startPoint = SkipDataAnalyzer.getPossibleSASPoint(container, delimiter.getOccurrence(), true)) != null) {
                            container = SortedContainer.getCustomContainer(container.subMap(startPoint, containerLimit), false, mappingContainer, container.getDataMarker());
                        } else {
                            container = SortedContainer.getCustomContainer(container.headMap(containerLimit, Boolean.TRUE), false, mappingContainer, container.getDataMarker());
                        }
                    } else {
                        container = SortedContainer.getCustomContainer(container.headMap(containerLimit, Boolean.TRUE), false, mappingContainer, container.getDataMarker());
                    }
                    // A unique field keeps a source only if CommonRelationMatcher accepts it for
                    // the delimiter; a rejected source is left out of derivedfieldSourceMap.
                    // Non-unique fields skip the check.
                    if (!isNonUnique) {
                        if (CommonRelationMatcher.get().match(delimiter, container)) {
                            initializeFieldData(derivedfieldSourceMap, fieldMappingContainer, mappingContainer, fieldSource, container, isControllerField);
                            return;
                        } else {
                            PreProcessDataSelector.LOGGER.log(Level.FINER, "CommonRelationMatcher returned false for  : {0}", container);
                            return;
                        }
                    }
                    initializeFieldData(derivedfieldSourceMap, fieldMappingContainer, mappingContainer, fieldSource, container, isControllerField);
                });
                PreProcessDataSelector.LOGGER.log(Level.FINER, "derivedfieldSourceMap created  : {0}", derivedfieldSourceMap);
                if (derivedfieldSourceMap.isEmpty()) {
                    return Boolean.FALSE;
                }
                // Once the controller field's sources are in place, its mapping container is
                // trimmed against limitMap and passed, with the field name, to the shared
                // ControllerFieldvalueSelector.
                if (isControllerField) {
                    normalizeFieldMappingContainer(limitMap, fieldMappingContainer, controllerField);
                    controllerFieldvalueSelector.setFieldMappingContainer(fieldMappingContainer);
                    controllerFieldvalueSelector.setControllerField(field);
                }
                FieldController controller = null;
                FieldSelector fieldSelector;
                if (controllerMap != null) {
                    if (controllerMap.containsKey(field)) {
                        controller = controllerMap.get(field);
                    }
                }
                // Non-unique fields get their own selector kept outside the key list. Unique ones
                // share controllerFieldvalueSelector, and the reset flag becomes true if any of
                // them is independent.
                if (isNonUnique) {
                    nonUniqueSeclectorsMap.put(field, new NonUniqueFieldSelector(actionID, derivedfieldSourceMap));
                } else {
                    fieldSelector = new FeildSelectorImpl(actionID, field, derivedfieldSourceMap, controller, controllerFieldvalueSelector);
                    seclectorsMap.put(field, fieldSelector);
                    linkToFieldSelectorResetFlag.set(linkToFieldSelectorResetFlag.get() | fieldSelector.isIndependent());
                }
                return Boolean.TRUE;
            } catch (Exception exp) {
                exp.printStackTrace();
                return Boolean.FALSE;
            }
        })) {
            return null;
        }
        // The key list comes from the HashMap's key set, so its order follows hashing rather than
        // the controller-first order of fields; the index-based methods above work on this order.
        return new ActionSelector(new ArrayList<>(seclectorsMap.keySet()), seclectorsMap, nonUniqueSeclectorsMap, delimiter, linkToFieldSelectorResetFlag.get());
    }

    private static void initializeFieldData(Map<String, SortedContainer> derivedfieldSourceMap,
                                            Map<String, Map<String, Map<String, Long>>> fieldMappingContainer, Map<String, Map<String, Long>> mappingContainer,
                                            String fieldSource, SortedContainer sortedContainer, boolean isControllerField) {

        // For the controller field, putIfAbsent keeps the first mapping stored for a source.
        derivedfieldSourceMap.put(fieldSource, sortedContainer);
        if (isControllerField) {
            fieldMappingContainer.putIfAbsent(fieldSource, mappingContainer);
        }
    }

    /**
     * fieldMappingContainer maps each controller source to other fields, and each of those to its
     * sources. The maps are edited in place through key-set views, so whatever objects
     * getFieldMappingContainer returned are changed.
     */
    private static void normalizeFieldMappingContainer(Map<String, Map<String, Long>> limitMap,
                                                       Map<String, Map<String, Map<String, Long>>> fieldMappingContainer, String controllerField) {
        Set<String> controllerSet = fieldMappingContainer.keySet();
        // Drops controller sources that limitMap does not list for the controller field.
        controllerSet.retainAll(limitMap.get(controllerField).keySet());

        // For each other field, its mapped sources are cut to those in limitMap, and any inner
        // entry left empty is removed. A controller source is dropped if its map is empty or any
        // inner entry was removed. Example: limitMap {C: {s1}, F: {f1}} with container {s1: {F:
        // {f1, f2}}} keeps s1 with F: {f1}; had s1 mapped F only to f2, s1 would be dropped.
        limitMap.keySet().stream().filter(key -> !key.equals(controllerField)).forEach(key -> {
            fieldMappingContainer.keySet().removeIf(fieldSource -> {
                Map<String, Map<String, Long>> otherKeyMap = fieldMappingContainer.get(fieldSource);
                boolean removeValue = otherKeyMap.keySet().removeIf(otherKey -> {
                    Map<String, Long> otherValue = otherKeyMap.get(otherKey);
                    if (key.equals(otherKey)) {
                        otherValue.keySet().retainAll(limitMap.get(key).keySet());
                    }
                    return otherValue.size() == 0;
                });
                return otherKeyMap.size() == 0 || removeValue;
            });
        });
    }

}

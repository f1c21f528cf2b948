/*
 * Builds the per-rule selector tree from pre-processed data and then steps through it to produce
 * combinations of field-source containers. createRuleContainerSelector first gives each action's
 * shared fields a FieldController, reusing one already registered for a referenced action so that
 * linked fields share an instance. It then builds one ActionSelector per action through
 * createActionContainerSelector, which trims each source's SortedContainer to its limit and keeps
 * it only if it passes the delimiter checks. During iteration, actionSelectorReset,
 * actionSelectorPerformRotation and fieldSelectorNext advance the FieldSelectors of an action.
 * Those selectors share one ControllerFieldvalueSelector, and an independent selector publishes
 * its chosen key through the shared FieldController for dependent selectors to read.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import com.calvodex.ela.server.correlation.common.data.PreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.analyzer.SkipDataAnalyzer;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.ControllerFieldvalueSelector;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.matcher.CommonRelationMatcher;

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

public class HighThroughPutExecutor  implements CorrelationExecutionHandler{
	/*High through executor*/

	@Override
	public boolean actionSelectorHasNext(ActionSelector actionSelector) {
		if(actionSelector.getSize() == 0) return false;
		// Only the first selector in the key list decides the early exits below.
		FieldSelector fieldSelector = actionSelector.getContainer().get(actionSelector.getKeyList().get(0));
		if(!fieldSelector.hasNext() && fieldSelector.isFieldBroken()) {
			return false;
		}

		if(fieldSelector.checkSelectorContainerStatus()){
			return true;
		}

		// Result is the OR of hasNext over every selector, but a single empty selector makes the
		// whole action report false. For example, hasNext values false, true, false give true.
		AtomicBoolean flag = new  AtomicBoolean();
		for(String key : actionSelector.getKeyList()){
			FieldSelector selector = actionSelector.getContainer().get(key);

			if(selector.isEmpty()){
				/*FMC failed*/
				return false;
			}

			flag.set(flag.get() | selector.hasNext());
		}
		return flag.get();
	}

	@Override
	public boolean actionSelectorPerformRotation(int position, ActionSelector actionSelector){
		if(actionSelector.getSize() == 0){
			return false;
		}

		// Walks leftward from position like an odometer. Selectors whose key equals the controller
		// field are skipped, because they move only through moveFieldSelectorsToNextElement. For
		// example, with keys [a,b,c] and position 2, if c cannot advance but b can, then c is
		// reset and true is returned.
		while(true){
			FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(position));

			if(selector.getControllerFieldvalueSelector().getControllerField().equals(actionSelector.getKeyList().get(position))){
				if(--position >=0){
					continue;
				}
				// Position ran past index 0 while skipping controller-field selectors, so the
				// whole action moves on instead.
				return moveFieldSelectorsToNextElement(actionSelector);
			}

			if(actionSelector.moveToNextElement(selector)){
				actionSelectorResetAllRightAfter(position,actionSelector);
				return true;
			}

			// No selector at or left of the starting position could advance.
			if(--position < 0){
				return moveFieldSelectorsToNextElement(actionSelector);
			}
		}
	}

	/**
	 * Asks the first selector to move the shared controller to its next field. On success it
	 * resets every selector from the last index down to 0, and on failure it returns false without
	 * resetting anything.
	 */
	public boolean moveFieldSelectorsToNextElement(ActionSelector actionSelector){
		FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(0));
		boolean status = selector.setSelectorToThisField();
		if(!status){
			return false;
		}
		resetAllToLeftOf(actionSelector.getSize()-1, actionSelector);
		return true;
	}

	/**
	 * Index range is inclusive: position down to 0.
	 */
	private void resetAllToLeftOf(int position, ActionSelector actionSelector){
		for(int sIndex = position; sIndex >=0; sIndex--){
			fieldSelectorReset(actionSelector.getContainer().get(actionSelector.getKeyList().get(sIndex)),actionSelector.getLinkToFieldSelectorResetFlag());
		}
	}

	@Override
	public boolean actionSelectorReset(ActionSelector actionSelector) {
		// Non-unique selectors are reinitialized only when the action is not marked broken by a
		// non-unique field. An action with no unique selectors returns true here, but returns
		// false below when that flag is set.
		if(!actionSelector.isFieldBrokenByNonUnique()) {
			Map<String,NonUniqueFieldSelector> nonUniqueContainer = actionSelector.getNonUniqueContainer();
			Iterator itr = nonUniqueContainer.keySet().iterator();
			while(itr.hasNext()) {
				NonUniqueFieldSelector nonUniqueFieldSelector = nonUniqueContainer.get(itr.next());
				nonUniqueFieldSelector.reinitializeNonUniqueFieldSelector();
			}
			if(actionSelector.getSize() == 0) {
				return true;
			}
		}

		if(actionSelector.getSize() == 0){
			return false;
		}

		// The ControllerFieldvalueSelector is shared by all selectors of the action, so
		// reinitializing it through the first one rewinds it for all of them.
		FieldSelector fieldSelector = actionSelector.getContainer().get(actionSelector.getKeyList().get(0));
		fieldSelector.getControllerFieldvalueSelector().reinitializeFieldCursor();
		fieldSelector.getControllerFieldvalueSelector().setFmcDependant_field_values();

		// Selectors that are not independent are reset in this first pass; independent ones follow
		// in the second loop.
		for(int index=0; index<actionSelector.getSize(); index++){
			FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(index));

			if(selector.isIndependent()){
				continue;
			}

			fieldSelectorReset(selector, actionSelector.getLinkToFieldSelectorResetFlag());
		}

		for(int index=0; index<actionSelector.getSize(); index++){
			FieldSelector selector = actionSelector.getContainer().get(actionSelector.getKeyList().get(index));

			if(!selector.isIndependent()){
				continue;
			}

			fieldSelectorReset(selector, actionSelector.getLinkToFieldSelectorResetFlag());
		}

		actionSelector.setRotateNeeded(false);
		// Clears the rotation request and preloads the first combination as the current result.
		actionSelector.setCurrentResult(actionSelector.next());

		return true;
	}

	@Override
	public void actionSelectorResetAllRightAfter(int position, ActionSelector actionSelector) {
		// Only selectors after position are reset, and a selector whose key is the controller
		// field keeps its place.
		for(int kIndex=position+1; kIndex<actionSelector.getSize();kIndex++){
			String field = actionSelector.getKeyList().get(kIndex);
			FieldSelector fieldSelector = actionSelector.getContainer().get(field);
			if(!fieldSelector.getControllerFieldvalueSelector().getControllerField().equals(field)){
				fieldSelectorReset(fieldSelector, actionSelector.getLinkToFieldSelectorResetFlag());	
			}
		}
	}

	/**
	 * Rebuilds the selector's candidate keys, using FMC-dependent values when they are set and the
	 * mapping field list otherwise. An independent selector then pulls its first non-empty
	 * container. A dependent selector takes the container keyed by the field that its
	 * FieldController currently holds. Always returns true.
	 */
	public boolean fieldSelectorReset(FieldSelector fieldSelector, boolean linkToFieldSelectorReset) {
		ControllerFieldvalueSelector controllerFieldvalueSelector= fieldSelector.getControllerFieldvalueSelector();

		Set<String> fieldSet = (controllerFieldvalueSelector.getFmcDependant_field_values()!=null)? 
				controllerFieldvalueSelector.getFmcDependant_field_values(fieldSelector.getCurrentFieldName()):
					controllerFieldvalueSelector.getMappingFieldList(fieldSelector.getCurrentFieldName());

				fieldSelector.setFieldSet(fieldSet);
				fieldSelector.setIterator(fieldSelector.getFieldSet().iterator());

				if(fieldSelector.isIndependent()){
					fieldSelector.setCurrentResult(fieldSelectorNext(fieldSelector));
				}
				else{
					// The flag is true when any unique selector of the action is independent (see
					// createActionContainerSelector). In that case the shared controller value
					// selector is first pointed at the controller's current field.
					if(linkToFieldSelectorReset) {
						if(controllerFieldvalueSelector.getControllerField().equalsIgnoreCase(fieldSelector.getCurrentFieldName())){
							controllerFieldvalueSelector.setContollerFieldCurrentField(fieldSelector.getController().getField());
						}
						else {
							controllerFieldvalueSelector.checkForDependantValueinFMC(fieldSelector.getCurrentFieldName(),fieldSelector.getController().getField());
						}
						
					}
					// Logs the result held before it is replaced on the next line.
					FeildSelectorImpl.LOGGER.log(Level.FINER, "Selecting from controller(reset)  {0}",fieldSelector.getCurrentResult());
					fieldSelector.setCurrentResult((SortedContainer)fieldSelector.getDerivedContainer().get(fieldSelector.getController().getField()));
				}
				return true;
	}

	@Override
	public SortedContainer fieldSelectorNext(FieldSelector fieldSelector) {
		ControllerFieldvalueSelector controllerFieldvalueSelector = fieldSelector.getControllerFieldvalueSelector();
		fieldSelector.setCurrentResult(null);
		while(true) {
			String key = findKey(fieldSelector);
			FeildSelectorImpl.LOGGER.log(Level.FINER, "Key selected  {0}",key);
			if(key == null) {
				return null;
			}
			// When FMC values are active and this selector is the controller field, the shared
			// current field is kept in step with the key just taken.
			if(controllerFieldvalueSelector.getFmcDependant_field_values() != null && controllerFieldvalueSelector.getControllerField().equalsIgnoreCase(fieldSelector.getCurrentFieldName()) && !controllerFieldvalueSelector.getCurrentField().equalsIgnoreCase(key)) {
				controllerFieldvalueSelector.setCurrentField(key);
			}

			SortedContainer result = (SortedContainer)fieldSelector.getDerivedContainer().get(key);

			if(result!=null && !result.isEmpty()){
				// The chosen key is published to the shared FieldController, so dependent
				// selectors linked to it read the same field source during their reset.
				if(fieldSelector.isIndependent() && fieldSelector.getController()!=null){
					fieldSelector.getController().addField(key);
				}
				fieldSelector.setCurrentResult(result);

				return result;
			}
			else{
				FeildSelectorImpl.LOGGER.log(Level.FINER, "removing field  {0}",key);
				// Drops the key with a missing or empty container from the field set, so it is not
				// offered again.
				fieldSelector.getIterator().remove();

				if(!fieldSelector.getControllerFieldvalueSelector().removeAndMoveToNextField()){
					return null;
				}
				else{
					// After moving the controller to its next field, the key set and iterator are
					// rebuilt for that field and the loop continues.
					fieldSelector.setFieldSet(fieldSelector.getControllerFieldvalueSelector().getMappingFieldList(fieldSelector.getCurrentFieldName()));
					fieldSelector.setIterator(fieldSelector.getFieldSet().iterator());
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing when the selector has no further key.
	 */
	public String findKey(FieldSelector fieldSelector){
		if(fieldSelector.hasNext()){
			return (String)fieldSelector.getIterator().next();
		}
		return null;
	}

	@Override
	public RuleSelector createRuleContainerSelector(Map<Long, Map<String, Map<String, Long>>> limitMap, PreProcessDataHandler dataHandler) {

		Map<Long, ActionSelector> actionSelectorMap = new HashMap<>();

		/*
		 * Create a map, linking shared field values across the controlling fields
		 * */
		Map<Long, Map<String, FieldController>> fieldControllerMap = new HashMap<>();

		// Phase one registers a FieldController for each shared field of each action, before any
		// selector is built.
		for(Long actionID : dataHandler.getActionList()){
			Map<String, List<Map.Entry<Long, String>>> sharedFieldRef = dataHandler.getSharedFieldData(actionID);

			if(sharedFieldRef != null){

				Map<String, FieldController> actionShFieldMap;//Contains only the shared field controllers of this action container.

				if(fieldControllerMap.containsKey(actionID)){
					actionShFieldMap = fieldControllerMap.get(actionID);
				}
				else{
					actionShFieldMap = new HashMap<>();
					fieldControllerMap.put(actionID, actionShFieldMap);
				}

				sharedFieldRef.forEach((field, ref) -> {
					actionShFieldMap.put(field, findSharedFieldFef(actionID, fieldControllerMap, ref));
				});
			}
		}

		PreProcessDataSelector.LOGGER.log(Level.FINER,"fieldControllerMap : {0}",fieldControllerMap);

		// allMatch stops at the first action whose selector cannot be built, and the whole rule
		// then yields null.
		if(!dataHandler.getActionList().stream().allMatch(actionID ->{

			FieldDataContainer fieldDataContainer = dataHandler.getOriginalContainer().get(actionID);
			Map<String, Map<String, SortedContainer>> actionContainer = fieldDataContainer.getDirectMap();
			ActionDelimiter delimiter = dataHandler.getActionDelimiter(actionID);

			/*Pick and apply the corresponding controllerFieldValues */
			Map<String,FieldController> controllerMap = fieldControllerMap.get(actionID);

			Map<String,Map<String, Long>> actionLimitMap = limitMap.get(actionID);

			PreProcessDataSelector.LOGGER.log(Level.FINER,"Action Map : {0}",actionLimitMap);

			ActionSelector selector = createActionContainerSelector(actionID, delimiter, actionLimitMap, controllerMap, actionContainer, dataHandler, fieldDataContainer.getControllerField());
			if(selector == null) {
				return false;
			}
			actionSelectorMap.put(actionID, selector);
			return true;
		})){
			PreProcessDataSelector.LOGGER.log(Level.FINER,"Invalid Rule container returned for : {0}",dataHandler.getActionList());
			return null;
		}

		PreProcessDataSelector.LOGGER.log(Level.FINER,"Rule container selected : {0}",actionSelectorMap);

		return new RuleSelector(dataHandler.getActionList(), actionSelectorMap);
	}

	/**
	 * Scans the references in order and returns the first controller already registered for the
	 * remote action and field. Otherwise it creates a new one owned by actionID. For example, if
	 * ref is [(7,"host")] and action 7 already has "host", both fields get the same instance.
	 */
	public FieldController findSharedFieldFef(Long actionID, Map<Long, Map<String, FieldController>> fieldControllerMap, List<Map.Entry<Long, String>> ref ){
		int size = ref.size();
		for(int index=0;index<size; index++){
			Map.Entry<Long, String> refEntry = ref.get(index);
			Long remoteActionID = refEntry.getKey();
			String remoteField = refEntry.getValue();
			Map<String,FieldController> fieldMap = fieldControllerMap.get(remoteActionID);
			if(fieldMap!=null && fieldMap.containsKey(remoteField)){
				return fieldMap.get(remoteField);
			}
		}
		return new HighThroughPutFieldController(actionID);
	}

	/**
	 * Returns null if any field keeps no source container, if the controller field's mapping
	 * normalizes to empty, or if an exception occurs. Otherwise it returns an ActionSelector whose
	 * unique and non-unique field selectors are kept in separate maps.
	 */
	public static ActionSelector createActionContainerSelector(Long actionID, ActionDelimiter delimiter, Map<String,Map<String, Long>> limitMap, Map<String,FieldController> controllerMap, Map<String, Map<String, SortedContainer>> actionContainer, PreProcessDataHandler dataHandler, String controllerField ) {

		UniqueFieldChain chaine = dataHandler.getUniqueFieldChain(actionID);
		
		PreProcessDataSelector.LOGGER.log(Level.FINER,"The controllerMap {0}",controllerMap);
		
		Map<String,FieldSelector> seclectorsMap = new HashMap<>();
		ControllerFieldvalueSelector controllerFieldvalueSelector = new ControllerFieldvalueSelector();
		Map<String,NonUniqueFieldSelector> nonUniqueSeclectorsMap = new HashMap<>();
		Map<String, Map<String, Map<String,Long>>> fieldMappingContainer = new LinkedHashMap<>();	
		AtomicBoolean linkToFieldSelectorResetFlag = new AtomicBoolean(false);

		//START OF THE CONTAINER SELECTION	
		List<String> fields = new ArrayList<>(limitMap.keySet());
		// The controller field is moved to the front of the processing order. This configures the
		// shared ControllerFieldvalueSelector before any other field's selector is constructed
		// with it.
		if(controllerField != null) {
			int itemPos = fields.indexOf(controllerField);
			fields.remove(itemPos);
			fields.add(0,controllerField);
		}


		if(!fields.stream().allMatch( entry -> {
			try {
				String field = entry;
				boolean isControllerField = field.equals(controllerField);

				boolean isNonUnique = (chaine!=null && chaine.isNonUnique(field));

				Map<String, Long> fieldSourceMap = limitMap.get(field);
				Map<String, SortedContainer> originalfieldSourceMap = actionContainer.get(field);
				final Map<String, SortedContainer> derivedfieldSourceMap = new ConcurrentHashMap<>();

				// Each field source is trimmed to the entries up to its containerLimit. Only the
				// controller field carries its mapping container into the trimmed copy.
				fieldSourceMap.forEach((fieldSource, containerLimit)-> {

					SortedContainer container = originalfieldSourceMap.get(fieldSource);
					Map<String, Map<String, Long>> mappingContainer = null;

					if(isControllerField){
						mappingContainer  = container.getFieldMappingContainer();
					}

					if(delimiter == null) {
						/*select all important containers*/
						container = SortedContainer.getCustomContainer(container.headMap(containerLimit, true), false, mappingContainer, container.getDataMarker());
						initializeFieldData(derivedfieldSourceMap, fieldMappingContainer, mappingContainer, fieldSource,container, isControllerField);
					} else{
						/*We can't select from containers without non-Unique field*/
						Long startPoint = null;
						// When the delimiter needs more than one occurrence, a start point from
						// SkipDataAnalyzer narrows the range from the front. Without such a point,
						// the range is trimmed at the limit only.
						if(delimiter.getOccurrence()>1) { //Check for SAS
							if((startPoint = SkipDataAnalyzer.getPossibleSASPoint(container, delimiter.getOccurrence(),true)) != null){
								container = SortedContainer.getCustomContainer(container.subMap(startPoint, containerLimit), false, mappingContainer, container.getDataMarker());	
							} else{
								container = SortedContainer.getCustomContainer(container.headMap(containerLimit, true), false, mappingContainer, container.getDataMarker());
							}

						}else { //DIR 
							container = SortedContainer.getCustomContainer(container.headMap(containerLimit, true), false, mappingContainer, container.getDataMarker());

						}

						// A unique field keeps a source only if CommonRelationMatcher matches the
						// delimiter against it, whereas a non-unique field keeps every source.
						if(isNonUnique == false) {
							if(CommonRelationMatcher.get().match(delimiter, container)) {
								initializeFieldData(derivedfieldSourceMap, fieldMappingContainer, mappingContainer, fieldSource,container, isControllerField);
							} else {
								PreProcessDataSelector.LOGGER.log(Level.FINER,"CommonRelationMatcher returned false for  : {0}",container);
							}			 
						} else {
							initializeFieldData(derivedfieldSourceMap, fieldMappingContainer, mappingContainer, fieldSource,container, isControllerField);
						}
					}
				});
				PreProcessDataSelector.LOGGER.log(Level.FINER,"derivedfieldSourceMap created  : {0}",derivedfieldSourceMap);
				// A field with no surviving source makes the whole action fail.
				if(derivedfieldSourceMap.isEmpty()){
					return false;
				}

				if(isControllerField){
					normalizeFieldMappingContainer(limitMap, fieldMappingContainer, controllerField);
					if(fieldMappingContainer.isEmpty()){
						return false;
					}
					controllerFieldvalueSelector.setFieldMappingContainer(fieldMappingContainer);
					controllerFieldvalueSelector.setControllerField(field);
				}

				FieldController controller = null;
				FieldSelector fieldSelector;

				// Shared fields reuse the FieldController built in createRuleContainerSelector;
				// other fields get a null controller.
				if(controllerMap!=null && controllerMap.containsKey(field)){
					controller = controllerMap.get(field);
				}
				// Non-unique fields go to their own map and never affect the link flag.
				if(isNonUnique) {
					nonUniqueSeclectorsMap.put(field, new NonUniqueFieldSelector(actionID,derivedfieldSourceMap));
				}else {
					fieldSelector = new FeildSelectorImpl(actionID, field, derivedfieldSourceMap, controller, controllerFieldvalueSelector);
					seclectorsMap.put(field, fieldSelector);
					// Becomes true once any unique field selector is independent.
					linkToFieldSelectorResetFlag.set(linkToFieldSelectorResetFlag.get() | fieldSelector.isIndependent());
				}


				return true;
			}
			catch(Exception exp) {
				exp.printStackTrace();
				return false;
			}
		})){
			return null;
		}

		// Key order comes from the HashMap key set, so it does not keep the controller-first order
		// of fields.
		return new ActionSelector(new ArrayList<>(seclectorsMap.keySet()), seclectorsMap, nonUniqueSeclectorsMap, delimiter, linkToFieldSelectorResetFlag.get());
	}

	/**
	 * Stores the trimmed container under its source. For the controller field it also records that
	 * source's mapping container, keeping the first one if the same source is added twice.
	 */
	private static void initializeFieldData(Map<String, SortedContainer> derivedfieldSourceMap,Map<String, Map<String, Map<String, Long>>> fieldMappingContainer, Map<String, Map<String, Long>> mappingContainer,
			String fieldSource, SortedContainer sortedContainer, boolean isControllerField) {

		derivedfieldSourceMap.put(fieldSource, sortedContainer);
		if(isControllerField) {
			fieldMappingContainer.putIfAbsent(fieldSource, mappingContainer);		
		}
	}


	/**
	 * Keeps only controller sources within the controller's limit map. Then, for each other field,
	 * it trims mapping values to the sources in that field's limits. A controller source is
	 * dropped when its map empties or any inner map empties during a pass.
	 */
	private static void normalizeFieldMappingContainer(Map<String, Map<String, Long>> limitMap, Map<String, Map<String, Map<String,Long>>> fieldMappingContainer,String controllerField){
		Set<String> controllerSet = fieldMappingContainer.keySet();
		// retainAll on the key-set view removes the entries from fieldMappingContainer itself.
		controllerSet.retainAll(limitMap.get(controllerField).keySet());

		limitMap.keySet().stream().filter(key -> !key.equals(controllerField)).forEach(key -> {
			fieldMappingContainer.keySet().removeIf(fieldSource ->{
				Map<String, Map<String, Long>> otherKeyMap = fieldMappingContainer.get(fieldSource);
				// For example, with source s1 mapping {"b":{"x":1}} and b's limits containing only
				// "z", "x" is removed and b's map empties. removeValue then becomes true, so s1 is
				// dropped.
				boolean removeValue = otherKeyMap.keySet().removeIf(otherKey ->{
					Map<String, Long> otherValue = otherKeyMap.get(otherKey);
					if(key.equals(otherKey)){
						otherValue.keySet().retainAll(limitMap.get(key).keySet());
					}
					return otherValue.size()==0;
				});
				return otherKeyMap.size()==0 || removeValue;
			});
		});
	}
}

/*
 * Walks the outer keys of a mapping container shaped key → field → value → Long, keeping the
 * current key in currentField. setFieldMappingContainer must be called first; it and
 * reinitializeFieldCursor move to the first key, so an empty container makes the iterator's next()
 * throw NoSuchElementException. getMappingFieldList reads the values mapped under the current key,
 * while the dependant-value methods keep a set of outer keys and union their mappings.
 * checkForDependantValueinFMC narrows that set to keys whose mapping holds a given value,
 * intersecting across calls until the set is reset to null.
 */
package com.calvodex.ela.server.correlation.core.data;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ControllerFieldvalueSelector {

	private String currentField;
	private String controllerField;
	private Set<String> fmcDependant_field_values = null;
	private Map<String, Map<String, Map<String, Long>>> fieldMappingContainer;  
    private Iterator<String> fieldCursor = null;

	public String getCurrentField() {
		return currentField;
	}
	
	/**
	 * Rewinds, then advances until currentField equals key; if key is absent, the cursor stops on
	 * the last key.
	 */
	public void setCurrentField(String key) {
		reinitializeFieldCursor();
		while(!currentField.equals(key)){
			if(!moveToNextField()) break;						
		}
	}
	
	/**
	 * Same rewind-and-search; a match replaces the dependant set with that single key, and no
	 * match leaves the set unchanged.
	 */
	public void setContollerFieldCurrentField(String currentField) {
		reinitializeFieldCursor();
		while(true){
			if(this.currentField.equals(currentField)){
				if(fmcDependant_field_values == null){
					fmcDependant_field_values = new HashSet<>();
					fmcDependant_field_values.add(this.currentField);
				}
				else{
					fmcDependant_field_values.clear();
					fmcDependant_field_values.add(this.currentField);
				}
				break;
			}
			if(!moveToNextField()) break;
		}
	}

	public Set<String> getMappingFieldList(String key) {
		Set<String> data;

		// With a controller field set and key naming another field, the result is a copy of the
		// values mapped under currentField for key, so key must be present there. Otherwise it is
		// a one-element set: DEFAULT_FIELD_VALUE when there is no controller field, or
		// currentField when key is the controller field.
		if(controllerField != null && !key.equals(controllerField)) {
			Map<String, Map<String, Long>> container = fieldMappingContainer.get(currentField);
			Map<String, Long> mappedKeys = container.get(key);

			data = new HashSet<>(mappedKeys.keySet());
		} else {
			data = new HashSet<>();
			data.add(controllerField == null ? CorrConfigInfo.DEFAULT_FIELD_VALUE : currentField);
		}
		return data;
	}

	public Map<String, Map<String, Map<String, Long>>> getFieldMappingContainer() {
		return fieldMappingContainer;
	}

	public void setFieldMappingContainer(Map<String, Map<String, Map<String, Long>>> fieldMappingContainer) {
		this.fieldMappingContainer = fieldMappingContainer;
		fieldCursor = fieldMappingContainer.keySet().iterator();
		currentField = fieldCursor.next();
	}

	public String getControllerField() {
		return controllerField;
	}

	public void setControllerField(String controllerField) {
		this.controllerField = controllerField;
	}

	public boolean hasNext() {
		return fieldCursor.hasNext();
	}

	public boolean moveToNextField(){
		if(fieldCursor.hasNext()){
			currentField = fieldCursor.next();
			return true;
		}
		return false;
	}

	/**
	 * Deletes the current key from the backing map through its key-set iterator, then advances; it
	 * returns false when no key follows.
	 */
	public boolean removeAndMoveToNextField(){
		fieldCursor.remove();
		return moveToNextField();
	}

	public void reinitializeFieldCursor(){
		fieldCursor = fieldMappingContainer.keySet().iterator();
		currentField = fieldCursor.next();
	}

	public Set<String> getFmcDependant_field_values(String key) {
		Set<String> depandant_val = new HashSet<>();
		Iterator dependantFmc = fmcDependant_field_values.iterator();

		// Unions the values mapped for key under every dependant key. The loop calls next() before
		// testing hasNext(), so the set must hold at least one key.
		if(controllerField != null && !key.equals(controllerField)) {
			while(true){
				Map<String, Map<String, Long>> container = fieldMappingContainer.get(dependantFmc.next());
				Map<String, Long> mappedKeys = container.get(key);
				depandant_val.addAll(mappedKeys.keySet());
				if(!dependantFmc.hasNext()) break;
			}
		} else {
			// Returns the internal set itself rather than a copy.
			return fmcDependant_field_values;
		}
		return depandant_val;
	}

	public Set<String> getFmcDependant_field_values() {
		return fmcDependant_field_values;
	}

	/**
	 * Takes no argument and resets the dependant set to null, so the next
	 * checkForDependantValueinFMC starts from a fresh set.
	 */
	public void setFmcDependant_field_values() {
		this.fmcDependant_field_values = null;
	}

	public void checkForDependantValueinFMC(String key, String dependant_value) {
	    Set<String> controller_values = new HashSet<>();
		if(fmcDependant_field_values == null){
			fmcDependant_field_values = new HashSet<>();
		}
		reinitializeFieldCursor();
		while(true){
			Map<String, Map<String, Long>> currentField_fmc = fieldMappingContainer.get(currentField);
			Map<String, Long> fmcvalue = currentField_fmc.get(key);
			// anyMatch stops at the first case-insensitive match, so each outer key is added at
			// most once.
			fmcvalue.keySet().stream().anyMatch(expected_val->{
				if(dependant_value.equalsIgnoreCase(expected_val)){
					controller_values.add(currentField);
					return true;
				}
                return false;
			});
			if(!moveToNextField()) break;
		}
		// An empty set, new or emptied by an earlier retainAll, is filled rather than intersected.
		// For example, matches {c1, c2} fill an empty set, and a later call matching {c2, c3}
		// leaves {c2}.
		if(fmcDependant_field_values.isEmpty()){
            fmcDependant_field_values.addAll(controller_values);
        }
        else{
            fmcDependant_field_values.retainAll(controller_values);
        }

	}
}

/*
 * Walks the controller values of a field mapping container with a single iterator cursor whose
 * position is held in currentField. The container maps each controller value to field keys, then
 * field values, then a timestamp. Callers must set the mapping container before any cursor method,
 * since every cursor method and lookup reads currentField or the container.
 * fmcDependant_field_values holds the controller values still in play. checkForDependantValueinFMC
 * narrows it by matching a field value, setContollerFieldCurrentField pins it to one value, and
 * getFmcDependant_field_values(String) expands it back into the values another field maps to.
 */
package com.calvodex.itsf.common.correlation.core.data;

import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ControllerFieldvalueSelector {

    /**
     * This contains all the field for which value has been looked up.
     * The most common operation performed on these values are 
     * (a) Remove from list
     * (b) Add to list 
     * (c) Replace the list to value(a inersection, difference and union)
     */
    private Set<String> fmcDependant_field_values = null;
    private Iterator<String> fieldCursor   = null;
    private String controllerField;
    private String currentField;
    
    private Map<String, Map<String, Map<String, Long>>>  fieldMappingContainer;

    public String getCurrentField() {
	return currentField;
    }

    /**
     * Restarts the cursor at the first key and steps forward until currentField equals key. If key
     * is absent, the loop stops at the last key, so currentField then names the last field rather
     * than key.
     */
    public void setCurrentField(String key) {
	reinitializeFieldCursor();
	while (!currentField.equals(key)) {
	    if (!moveToNextField()) {
		break;
	    }
	}
    }
    
    /**
     * 
     * @param currentField
     * The current field in the controller
     */
    public void setContollerFieldCurrentField(String currentField) {
	// Restarts the cursor and scans with do-while so the first key is checked before any move. On
	// a match, the dependant set becomes exactly that one value. If no key matches, the set is
	// left unchanged and the cursor ends on the last key.
	reinitializeFieldCursor();
	do{
	    if(this.currentField.equals(currentField)){
		if(fmcDependant_field_values == null){
		    fmcDependant_field_values = new HashSet<>();
		    fmcDependant_field_values.add(this.currentField);
		}
		else{
		    fmcDependant_field_values.clear();
		    fmcDependant_field_values.add(this.currentField);
		}
		return;
	    }
	}
	while (moveToNextField());
    }

    public Set<String> getMappingFieldList(String key) {
	// With no controller field, or when asking for the controller field itself, the answer is a
	// single value: the default field value, or the current controller value.
	if(controllerField == null || key.equals(controllerField)){
	    Set<String> data = new HashSet<>();
	    data.add(controllerField==null ? CorrelationConstants.DEFAULT_FIELD_VALUE : currentField);
	    return data;
	}
	// Otherwise returns a fresh copy of the field values that key maps to under the current
	// controller value, so changes to the result do not touch the container.
	Map<String, Map<String, Long>> container = fieldMappingContainer.get(currentField);
	Map<String, Long> mappedKeys = container.get(key);
	return new HashSet<>(mappedKeys.keySet());
    }

    public Map<String, Map<String, Map<String, Long>>> getFieldMappingContainer() {
	return fieldMappingContainer;
    }
    
    public void setFieldMappingContainer(Map<String, Map<String, Map<String, Long>>> fieldMappingContainer) {
	this.fieldMappingContainer = fieldMappingContainer;
	// The map must hold at least one key, because next() is called at once and throws
	// NoSuchElementException on an empty key set.
	fieldCursor = fieldMappingContainer.keySet().iterator();
	currentField = fieldCursor.next();
    }
    
    public String getControllerField() {
	return controllerField;
    }

    public void setControllerField(String controllerField) {
	this.controllerField=controllerField;
    }
    
    public boolean hasNext() {
	return fieldCursor.hasNext();
    }

    public boolean  moveToNextField() {
	if (fieldCursor.hasNext()) {
	    currentField = fieldCursor.next();
	    return true;
	}
	return false;
    }

    /**
     * This method can be used to remove field details that are no more required
     *
     * @return whether the cursor moved to a next field
     */
    public boolean removeAndMoveToNextField() {
	// Removing through the key-set iterator drops the current controller value's whole entry from
	// fieldMappingContainer. When it was the last key, false is returned and currentField still
	// names the removed value.
	fieldCursor.remove();
	return moveToNextField();
    }

    public void reinitializeFieldCursor() {
	fieldCursor = fieldMappingContainer.keySet().iterator();
	currentField = fieldCursor.next();
    }
    
    /**
     * 
     * @param value get the current field dependant values
     * @return 
     */
    public Set<String> getFmcDependant_field_values(String value) {
	Set<String> depandant_val = new HashSet<>();
	Iterator dependantFmc = fmcDependant_field_values.iterator();
	// Returns the live dependant set itself, not a copy, when no controller field is set or value
	// is the controller field.
	if(controllerField == null || value.equals(controllerField)){
	    return fmcDependant_field_values;
	}
	// For any other field, unions the values that field maps to under each dependant controller
	// value. For example, dependants {c1, c2} with c1 mapping to {x} and c2 mapping to {x, y} give
	// {x, y}. The do-while calls next() first, so the dependant set must hold at least one value.
	do{
	    Map<String, Map<String, Long>> container = fieldMappingContainer.get(dependantFmc.next());
	    Map<String, Long> mappedKeys = container.get(value);
	    depandant_val.addAll(mappedKeys.keySet());
	}
	while(dependantFmc.hasNext());
	return depandant_val;
    }
    
    
    /**
     * 
     * @return this is always used as a initial set
     */
    public Set<String> getFmcDependant_field_values() {
	return fmcDependant_field_values;
    }
    
    /**
     * Resets the dependant field values.
     */
    public void setFmcDependant_field_values() {
	this.fmcDependant_field_values = null;
    }

    public void checkForDependantValueinFMC(String key , String dependant_value){
	Set<String> controller_values = new HashSet<>();
	if(fmcDependant_field_values == null){
	    fmcDependant_field_values = new HashSet<>();
	}
	reinitializeFieldCursor();
	// Collects each controller value whose entry for key holds dependant_value, ignoring case.
	// anyMatch stops at the first hit, so each controller value is added at most once.
	do{
	    Map<String, Map<String, Long>> currentField_fmc = fieldMappingContainer.get(currentField);
	    Map<String, Long> fmcvalue = currentField_fmc.get(key);
	    fmcvalue.keySet().stream().anyMatch((expected_val) -> {
		boolean val = false;
		    if(dependant_value.equalsIgnoreCase(expected_val)){
			controller_values.add(currentField);
			val = true;
		    }
		    return val;
	    });
      }while(moveToNextField()); 
      // An empty set is seeded with the matches, while a non-empty set keeps only values found in
      // both, so successive calls act as an AND. For example, {c1, c2} after a call matching {c2,
      // c3} becomes {c2}. Once an intersection empties the set, the next call seeds it again.
      if(fmcDependant_field_values.isEmpty()){
	  fmcDependant_field_values.addAll(controller_values);
      }
      else{
	  fmcDependant_field_values.retainAll(controller_values);
      }
    }
}

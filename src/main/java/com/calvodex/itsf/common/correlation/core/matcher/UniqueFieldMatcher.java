package com.calvodex.itsf.common.correlation.core.matcher;

import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.itsf.common.correlation.core.data.RuleContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.Map;

public class UniqueFieldMatcher {
	
	private static UniqueFieldMatcher instence = null;
	
	public static UniqueFieldMatcher get(){
		if (instence == null) {
			instence = new UniqueFieldMatcher();
		}
		return instence;
	}
	
	
	/**
	 * This method is used for matching unique field values based on the given
	 * action delimiter and data stored inside the correlation engine.
	 * 
	 * @param configuredAction 	current action ID
	 * @param uniqueField      	chain of unique field values
	 * @param relation         	correlation time relation delimiter
	 * @param container        	{@link RuleContainer} to be used for validation
	 * @return true if all fields matched, false otherwise
	 */
	public boolean match(Long configuredAction,UniqueFieldChain uniqueField, ActionDelimiter relation, RuleContainer container){
		// A null chain means no unique-field constraint.
		if (uniqueField == null) {
			return true;
		}
		// Evaluation always starts from the head of the chain, whichever link was passed in.
		uniqueField = uniqueField.getHead();
        
        Map<String, Map<String, SortedContainer>> fieldMap = container.getFieldDataContainer(configuredAction).getDirectMap();
        // Each unique field needs at least one value container that matches the relation.
        boolean result = uniqueField.getUniqueFieldSet().stream().allMatch(fieldName -> fieldMap.get(fieldName).entrySet().stream().anyMatch(containerentry -> {
            SortedContainer data = containerentry.getValue();
            return CommonRelationMatcher.get().match(relation, data);
        }));
        // Non-unique fields are checked together per field through matchNonUnique, and only when
        // the unique fields already passed.
        result = result && uniqueField.getNonUniqueFiedlSet().stream().allMatch(fieldName -> CommonRelationMatcher.matchNonUnique(relation, fieldMap.get(fieldName)));
        return result;
    }
}

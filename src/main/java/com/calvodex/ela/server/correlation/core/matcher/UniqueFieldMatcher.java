/*
 * Decides whether the field data stored for one configured action satisfies a unique-field chain
 * under a given relation. Starting from the chain's head, each unique field needs at least one
 * stored container that passes the relation, and each non-unique field must pass the separate
 * non-unique check on its whole value map.
 */
package com.calvodex.ela.server.correlation.core.matcher;

import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.Map;

public class UniqueFieldMatcher {
	
	private static UniqueFieldMatcher instence=null;
	
	public static UniqueFieldMatcher get()
	{
		if(instence==null)
		{
			instence=new UniqueFieldMatcher();
		}
		return instence;
	}
	
	public boolean match(Long configuredAction,UniqueFieldChain uniqueField, ActionDelimiter relation,RuleContainer container)
	{
		// With no chain there is no field condition, so the match succeeds.
		if(uniqueField ==null) {
			return true;
		}
		uniqueField=uniqueField.getHead();
		
		Map<String, Map<String, SortedContainer>> fieldMap = container.getFieldDataContainer(configuredAction).getDirectMap();
		
		Boolean result=uniqueField.getUniqueFieldSet().stream().allMatch(fieldName->fieldMap.get(fieldName).entrySet().stream().anyMatch(containerentry->CommonRelationMatcher.get().match(relation, containerentry.getValue())));
		
		// Because && short-circuits, the non-unique fields are checked only when every unique
		// field already matched.
		result=result&&uniqueField.getNonUniqueFiedlSet().stream().allMatch(fieldName->CommonRelationMatcher.matchNonUnique(relation, fieldMap.get(fieldName)));
		
		return result;
	}
}

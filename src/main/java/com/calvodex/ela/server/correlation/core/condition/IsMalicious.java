/*
 * Treats the log value as a map of the whole log and matches when the entry named by the
 * criterion's field equals the log's THREAT_SOURCE entry as an exact, case-sensitive string.
 * Non-string or absent entries give false.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;

import java.util.Map;

public class IsMalicious implements MatchType 
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		Map<?,?> log = (Map<?,?>)fieldOrgValue;
		String selectedFieldName = criterion.getField(); 
		
		if(log.get(selectedFieldName) instanceof String && log.get("THREAT_SOURCE") instanceof String)
		{
			String selectedFieldValue = (String)log.get(selectedFieldName);
			String threatSourceValue = (String)log.get("THREAT_SOURCE");
			
			return (selectedFieldValue).equals(threatSourceValue);
		}
				
		return false;
	}
}

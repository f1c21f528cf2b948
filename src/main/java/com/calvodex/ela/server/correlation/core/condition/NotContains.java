/*
 * Returns the opposite of Contains for the same inputs, so any input for which Contains reports
 * false yields a match here.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;

public class NotContains implements MatchType 
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		return !(new Contains().check(criterion, fieldValue, fieldOrgValue));
	}
}

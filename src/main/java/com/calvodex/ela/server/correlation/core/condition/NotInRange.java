/*
 * Returns the opposite of InRange, so a malformed JSON range or an unrecognised value shape, which
 * make InRange false, match here.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;

public class NotInRange implements MatchType 
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		return !(new InRange().check(criterion, fieldValue, fieldOrgValue));
	}
}

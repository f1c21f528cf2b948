/*
 * True when the log value differs from the criterion value. Two Numbers are compared as longs, so
 * 2.5 and 2.9 count as equal. Everything else is compared by string form, honouring the
 * criterion's case-sensitivity flag.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;

public class NotEquals implements MatchType 
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		if(fieldOrgValue instanceof Number && fieldValue instanceof Number)
		{
			return ((Number)fieldOrgValue).longValue() != ((Number)fieldValue).longValue();
		}
		else
		{
			if(criterion.isCaseSensitive())
			{
				return !fieldOrgValue.toString().equals(fieldValue.toString());
			}
			else
			{
				return !fieldOrgValue.toString().equalsIgnoreCase(fieldValue.toString());
			}
		}
	}
}

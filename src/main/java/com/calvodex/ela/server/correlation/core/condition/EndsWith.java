/*
 * Matches when the log's original field value ends with the criterion value.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;

public class EndsWith implements MatchType
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion, Object fieldValue, Object fieldOrgValue)
	{
		// Values compare as text; a case-insensitive criterion compares both in lower case.
		String logValue = fieldOrgValue.toString();
		String value = fieldValue.toString();
		if(!criterion.isCaseSensitive())
		{
			logValue = logValue.toLowerCase();
			value = value.toLowerCase();
		}
		// E.g. a case-insensitive criterion ".LOG" against "app.log" compares "app.log" with
		// ".log" and matches.
		return logValue.endsWith(value);
	}
}

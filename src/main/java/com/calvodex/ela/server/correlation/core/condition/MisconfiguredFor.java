/*
 * Passes the log value's string form and the lowercased criterion value to
 * UEMStoreUtil.isDeviceMisconfiguredFor and returns its answer, so differences in criterion case
 * do not matter.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;
import com.calvodex.ela.server.dataenrichment.uem.store.UEMStoreUtil;

public class MisconfiguredFor implements MatchType 
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		return UEMStoreUtil.isDeviceMisconfiguredFor(fieldOrgValue.toString(), fieldValue.toString().toLowerCase());
	}
}

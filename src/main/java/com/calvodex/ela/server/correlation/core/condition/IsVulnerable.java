/*
 * Passes the log value's string form to UEMStoreUtil.isDeviceVulnerable and returns its answer.
 * The criterion value is not used, and a null log value throws on toString.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;
import com.calvodex.ela.server.dataenrichment.uem.store.UEMStoreUtil;

public class IsVulnerable implements MatchType
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		return UEMStoreUtil.isDeviceVulnerable(fieldOrgValue.toString());
	}
}

/*
 * Passes the log value's string form and the lowercased criterion value to
 * UEMStoreUtil.isDeviceVulnerableTo and returns its answer. A null value on either side throws on
 * toString.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;
import com.calvodex.ela.server.dataenrichment.uem.store.UEMStoreUtil;

public class VulnerableTo implements MatchType
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		return UEMStoreUtil.isDeviceVulnerableTo(fieldOrgValue.toString(), fieldValue.toString().toLowerCase());
		
	}
}

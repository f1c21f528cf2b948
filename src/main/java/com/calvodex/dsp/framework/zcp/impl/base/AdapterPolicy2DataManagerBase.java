/*
 * Contract for reading policy state by module, panel, policy, customer and site. ImplSwitcher
 * registers its implementation by class name, so each getNewInstance call yields a separate
 * object.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public abstract class AdapterPolicy2DataManagerBase {

	public abstract  boolean isPolicyEnabled(String moduleName,String panelName,String policyName,String customerId,String siteId)throws Exception;
	public abstract Map<Row,List<Row>> getEnabledPoliciesAndProfiles(String moduleName,String panelName,String policyName,String customerId,String siteId) throws Exception;
	/**
	 * Declared void, so any output has to go through the passed cxParams array.
	 */
	public abstract void getCxParams(String moduleName,String panelName,String policyName,String customerId, String siteId, JSONArray cxParams) throws Exception;
	public abstract Set<Row> getEnabledProfiles(String moduleName,String panelName,String policyName,String customerId,String siteId) throws Exception;
	
}

/*
 * Forwards policy lookups to one Policy2DataManager created in the constructor, so every query on
 * an instance shares that manager. Each query takes the same five selectors (suite, service,
 * object, activity and action) and passes them on unchanged. getCxParams returns nothing and
 * instead fills the caller's JSONArray.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase;
import com.me.dsp.casb.op.component.config.policy2.Policy2DataManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class AdapterPolicy2DataManagerOp extends AdapterPolicy2DataManagerBase {
	
	private Policy2DataManager policy2DataManager;
	
	/**
	 * Construction propagates whatever the Policy2DataManager constructor throws, so callers must
	 * handle Exception just to create the adapter.
	 */
	public AdapterPolicy2DataManagerOp() throws Exception {
		policy2DataManager = new Policy2DataManager();
	}

	@Override
	public boolean isPolicyEnabled(String suite, String service, String object, String activity, String action)
			throws Exception {
		return policy2DataManager.isPolicyEnabled(suite, service, object, activity, action);
	}

	@Override
	public Map<Row, List<Row>> getEnabledPoliciesAndProfiles(String suite, String service, String object,
			String activity, String action) throws Exception {
		return policy2DataManager.getEnabledPoliciesAndProfiles(suite, service, object, activity, action);
	}

	@Override
	public Set<Row> getEnabledProfiles(String suite, String service, String object, String activity, String action)
			throws Exception {
		return policy2DataManager.getEnabledProfiles(suite, service, object, activity, action);
	}

	@Override
	public void getCxParams(String suite, String service, String object, String activity, String action,
			JSONArray resultJson) throws Exception {
		policy2DataManager.getCxParams(suite, service, object, activity, action, resultJson);
		
	}

}

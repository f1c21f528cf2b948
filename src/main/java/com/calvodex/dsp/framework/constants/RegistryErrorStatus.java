/*
 * Maps each registry or agent status to a resource-bundle message key, a numeric id and an
 * optional check code. After all constants exist, the static block fills a shared id-to-key map,
 * which hasRegId and hasIdAndStatus read to test ids and localized status text.
 */
package com.calvodex.dsp.framework.constants;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.HashMap;

public enum RegistryErrorStatus {
	
	AGENT_STOPPED("fap.manage_agent.index.agentstatus.stopped",AgentAndDriverStatus.AGENT_STOPPED.toValue(),null),
	AGENT_RUNNING("fap.manage_agent.index.agentstatus.running",AgentAndDriverStatus.AGENT_RUNNING.toValue(),null),
	AGENT_NOT_INSTALLED("fap.manage_agent.index.agentstatus.not_installed",AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue(),null),
	ACCESS_DENIED("fap.manage_agent.index.agentstatus.access_denied",AgentAndDriverStatus.ACCESS_DENIED.toValue(),null),
	HTTP_WARN("fap.manage_agent.index.agentstatus.no_http",101,null),
	PROBLEM_FETCH("dsp.manage_agent.notification.registry_status.fetch_problem",103,511),
	OUTDATED_AGENT("dsp.manage_agent.notification.registry_status.outdated_agent",104,8),
	FIELD_MISMATCH_OR_NOT_FILLED("dsp.manage_agent.notification.registry_status.manual_install_field_mismatched_or_not_filled",105,384),
	AGENT_PROPERTY_MISSING("dsp.manage_agent.notification.registry_status.agent_property_fields_missing",106,7),
	AGENT_PROPERTY_MISMATCHED("dsp.manage_agent.notification.registry_status.agent_property_mismatched",107,7),
	COMMUNICATION_PROPERTY_MISMATCHED("dsp.manage_agent.notification.registry_status.communication_property_mismatched",108,0);


	private String status;
	private Integer id;
	private Integer checkCode;
	static HashMap<Integer, String> idAndStatusHashMap = new HashMap<Integer, String>();

	/**
	 * Enum constants are built before static fields get their values, so the map cannot be filled
	 * from the constructor (it would still be null); this block runs after all constants exist. A
	 * repeated id would keep the key of the later constant.
	 */
	static
	{
		for(RegistryErrorStatus value : RegistryErrorStatus.values()){
			idAndStatusHashMap.put(value.id, value.status);
		}
	}
	private RegistryErrorStatus(String status, Integer id, Integer checkCode){
		this.status = status;
		this.id = id;
		this.checkCode = checkCode;
	}

	/**
	 * Null for the first five constants, so callers that unbox it must handle null.
	 */
	public Integer getCheckCode(){
		return this.checkCode;
	}
	
	public String getString(){
		return status;
	}

	/**
	 * Builds a new two-entry map on each call, holding the raw message key rather than its
	 * translated text.
	 */
	public HashMap<Object,Object> getFilterMap(){
		HashMap<Object,Object> element = new HashMap<Object, Object>();
		element.put("OBJECT_ID",this.id);
		element.put("OBJECT_NAME",this.status);
		return element;
	}

	/**
	 * Returns false for the four agent statuses and 101 even though they are in the map; any other
	 * id is true only if some constant uses it. A null id throws NullPointerException at the first
	 * equals call.
	 */
	public static boolean hasRegId(Integer id){
		if(id.equals(AgentAndDriverStatus.AGENT_STOPPED.toValue()) || id.equals(AgentAndDriverStatus.AGENT_RUNNING.toValue()) || id.equals(AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue()) || id.equals(AgentAndDriverStatus.ACCESS_DENIED.toValue()) || id.equals(101)){
			return false;
		}
		return idAndStatusHashMap.containsKey(id);
	}

	/**
	 * Compares against the text the current bundle gives for the key. An unknown id returns false
	 * before any lookup, and a null regStatus throws only when the id is known.
	 */
	public static boolean hasIdAndStatus(Integer id,String regStatus){
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		return (idAndStatusHashMap.containsKey(id) && regStatus.equals(rb.getString(idAndStatusHashMap.get(id))));
	}

}

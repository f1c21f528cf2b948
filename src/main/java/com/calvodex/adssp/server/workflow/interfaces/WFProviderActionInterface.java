package com.calvodex.adssp.server.workflow.interfaces;

import org.json.JSONObject;

/**
 * Raises one kind of request (self update, group subscription, password reset or unlock) with a
 * help desk provider. The implementation is configured per provider action
 * (SSPWFProviderVsActions.WF_PROVIDER_ACTION_CLASS) and made by name.
 */
public interface WFProviderActionInterface
{
	/**
	 * Creates the request from REQUEST_DETAILS and INPUT_DETAILS; gives the new REQUEST_ID, or
	 * ERROR_CODE when the provider refuses it.
	 */
	public JSONObject createRequest(JSONObject wfRequest) throws Exception;
}

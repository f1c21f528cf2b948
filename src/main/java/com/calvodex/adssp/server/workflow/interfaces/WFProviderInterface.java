package com.calvodex.adssp.server.workflow.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A help desk product that approves the users' self-service requests. The implementation is
 * configured per provider (SSPWFProviders.PROVIDER_CLASS) and made by name.
 */
public interface WFProviderInterface
{
	/**
	 * The requests of the user (userName, domainName) as REQUEST_LIST and REQUEST_COUNT, filtered
	 * by requestAction, searchFilter, startIndex and toIndex; ERROR_CODE when the provider fails.
	 */
	public JSONObject getAllRequests(JSONObject userDetails) throws Exception;

	/** One request (REQUEST_ID) with its REQUEST_DETAILS, TASK_DETAILS and HISTORY_DETAILS. */
	public JSONObject getRequestDetails(JSONObject details) throws Exception;

	/** The domains (DNS or flat names) the provider manages. */
	public JSONArray getConfiguredDomains() throws Exception;
}

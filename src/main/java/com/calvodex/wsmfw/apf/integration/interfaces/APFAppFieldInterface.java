package com.calvodex.wsmfw.apf.integration.interfaces;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies the values of an application's UI field whose choices come from the application
 * itself, page by page.
 */
public interface APFAppFieldInterface {

	JSONArray getValues(Long appId, Long credentialId, Long fieldId, JSONObject fields, ApplicationConstants.APFEntityType entityType, JSONArray nextPageDetails);

	JSONArray getNextPageDetails(Long appId, Long fieldId, JSONArray fieldValue, JSONArray nextPageDetails);
}

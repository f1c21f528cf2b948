package com.calvodex.wsmfw.apf.module.ticketingtool.parsers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFAppFieldInterface;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link APFAppTicketingToolExecutionParser} class to handle the requests from
 * the client to fetch all the entities, projects and fields from the ticketing tool specified in the integration settings
 */
public class APFAppTicketingToolExecutionParser implements APFAppFieldInterface
{

	public static final Logger LOGGER = Logger.getLogger(APFAppTicketingToolExecutionParser.class.getName());
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static volatile APFAppTicketingToolExecutionParser instance = null;

	/**
	 * A static method to get an instance for {@link APFAppTicketingToolExecutionParser} class
	 * 
	 * @return {@link APFAppTicketingToolExecutionParser#instance}
	 * @see APFAppTicketingToolExecutionParser
	 */
	public static APFAppTicketingToolExecutionParser getInstance()
	{
		if (instance == null)
		{
			instance = new APFAppTicketingToolExecutionParser();
		}
		return instance;
	}

	/**
	 * A method to fetch the entities, projects and field values from the ticketing tool configured
	 * 
	 * @param appId - Id of the application mapped
	 * @param credentialId - Id of the credential ticketing tool configured
	 * @param fieldId - Id of the field which is requested
	 * @param fields - other fields mapped values
	 * @param entityType - Name of the entity which requested for
	 * @param nextPageDetails - Pagination details
	 * @return org.json.JSONArray
	 */
	@Override
	public JSONArray getValues(Long appId, Long credentialId, Long fieldId, JSONObject fields, ApplicationConstants.APFEntityType entityType, JSONArray nextPageDetails)
	{
		JSONArray responseArray = new JSONArray();
		try
		{
			JSONObject fieldKeyValuePair = new JSONObject();
			// Loads this app's UI properties for the requested field as name/value pairs. A
			// repeated FIELD_PARAM_NAME overwrites the earlier value.
			Criteria fieldCrit = new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), fieldId, 0);
			fieldCrit = fieldCrit.and(new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0));
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppUIFieldProps"));
			((SelectQueryImpl) query).setCriteria(fieldCrit);
			((SelectQueryImpl) query).addJoin(new Join("APFAppUIFieldProps", "APFAppVsUIFields", new String[] { "FIELD_MAPPING_ID" }, new String[] { "FIELD_MAPPING_ID" }, 2));
			((SelectQueryImpl) query).addSelectColumn(Column.getColumn("APFAppUIFieldProps", "*"));
			DataObject fieldDO = CommonUtil.getPersistence().get(query);
			Iterator<Row> fieldUIRows = fieldDO.getRows("APFAppUIFieldProps");
			HashMap<String, Object> properties = new HashMap<>();
			while (fieldUIRows.hasNext())
			{
				Row fieldUIRow = fieldUIRows.next();
				JSONObject fieldUIJSON = JSONUtil.rowToJSON(fieldUIRow);
				// The pairs must include CLIENT_ATTRIBUTE and SERVER_ATTRIBUTES. Without them
				// getString throws, and the rows built so far are returned.
				fieldKeyValuePair.put(fieldUIJSON.getString("FIELD_PARAM_NAME"), fieldUIJSON.get("FIELD_PARAM_VALUE"));
			}
			JSONArray initialPageDetails = new JSONArray();
			// properties starts empty here; whatever constructProperties adds is sent as the
			// action inputs.
			initialPageDetails = APFTicketingToolHandler.constructProperties(appId, fieldId, properties, initialPageDetails, fieldKeyValuePair, fields);
			JSONArray response = executeRequest(appId, credentialId, entityType.getEntityTypeName(), "FETCH_OBJECTS", properties, nextPageDetails, initialPageDetails);
			// An empty result ends paging. nextPageDetails is changed in place to hold a single
			// IS_FINISHED entry, so the caller sees the change.
			if (response.length() == 0)
			{
				nextPageDetails.clear();
				nextPageDetails.put(new JSONObject().put("IS_FINISHED", true));
			}
			else
			{
				for (int i = 0; i < response.length(); i++)
				{
					JSONObject objectResponse = response.getJSONObject(i);
					JSONObject responseObject = new JSONObject();
					// Each result becomes CLIENT_VALUE (display text) and SERVER_VALUE (the listed
					// attributes). Every SERVER_ATTRIBUTES name must exist in each result. A
					// missing one throws, and only the rows built before it are returned.
					responseObject.put("CLIENT_VALUE", getClientValue(objectResponse, fieldKeyValuePair.getString("CLIENT_ATTRIBUTE")));
					String[] serverAttributeNames = fieldKeyValuePair.getString("SERVER_ATTRIBUTES").split(",");
					JSONObject serverResponseObject = new JSONObject();
					for (String serverAttributeName : serverAttributeNames)
					{
						serverResponseObject.put(serverAttributeName, objectResponse.get(serverAttributeName));
					}
					responseObject.put("SERVER_VALUE", serverResponseObject);
					responseArray.put(responseObject);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while getting assignee configuration fields :: " + e.getMessage(), e);
		}
		return responseArray;
	}

	/**
	 * A method to get the client values for the given response
	 * 
	 * @param response - Response from the ticketing tool
	 * @param clientAttribute - clientAttributes mapped
	 * @return java.lang.String
	 */
	public String getClientValue(JSONObject response, String clientAttribute)
	{
		// Joins the listed attributes that are present, in order, separated by spaces; absent ones
		// are skipped. For example, "firstName,lastName" against {firstName:"Ann"} gives "Ann".
		// Names are not trimmed, so "a, b" looks up " b".
		StringBuilder clientValue = new StringBuilder();
		String[] attributes = clientAttribute.split(",");
		for (String attribute : attributes)
		{
			if (response.has(attribute) && response.opt(attribute) != null)
			{
				clientValue.append(response.opt(attribute) + " ");
			}
		}
		return clientValue.toString().trim();
	}

	/**
	 * A method to fetech the entities, projects and the field values from the tiketing tool mapped in the configuration
	 * <p>
	 * This method is used to get the ticketing tool credential if available and execute request in tht specified ticketng tool
	 * </p>
	 * 
	 * @param appId - Id of the application mapped
	 * @param credentialId - Id of the credential ticketing tool configured
	 * @param properties - other params mapped values
	 * @param nextPageDetails - Next page details
	 * @param initialPageDetails - Page details.
	 * @return org.json.JSONArray
	 */
	public JSONArray executeRequest(Long appId, Long credentialId, String entityName, String actionName, HashMap<String, Object> properties, JSONArray nextPageDetails,
			JSONArray initialPageDetails)
	{
		try
		{
			// A negative credentialId means no credential, and an empty array is returned without
			// sending a request. An empty array is also returned on failure.
			if (credentialId > -1L)
			{
				BaseCredential baseCredential = CredentialHandler.getCredential(credentialId);
				return APFAPIRequestExecutionParser.getInstance().executeRequest(appId, entityName, actionName, baseCredential, properties, nextPageDetails, initialPageDetails, false);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while executing the request :: " + e.getMessage(), e);
		}
		return new JSONArray();
	}

	/**
	 * A method to fetch the entities, projects and field values from the ticketing tool mapped in the configuration
	 * 
	 * @param appId - Id of the application mapped
	 * @param entityName - Name of the entity which requested for
	 * @param actionName - Name of the action to execute
	 * @param baseCredential - Credential objects used to connect with the ticketing tool
	 * @param properties - other params mapped values
	 * @return org.json.JSONArray
	 */
	public JSONArray executeRequest(Long appId, String entityName, String actionName, BaseCredential baseCredential, HashMap<String, Object> properties)
	{
		// Both page arrays are empty, so no pagination is applied.
		return APFAPIRequestExecutionParser.getInstance().executeRequest(appId, entityName, actionName, baseCredential, properties, new JSONArray(), new JSONArray(), false);
	}

	/**
	 * A method to get the next page details from the response
	 * 
	 * @param appId - Id of the application mapped
	 * @param fieldId - Id of the field which is requested
	 * @param fieldValue - Values fetched for the requested field
	 * @param nextPageDetails - Pagination details
	 * @return org.json.JSONArray
	 */
	@Override
	public JSONArray getNextPageDetails(Long appId, Long fieldId, JSONArray fieldValue, JSONArray nextPageDetails)
	{
		return APFTicketingToolHandler.getNextPageDetails(appId, fieldId, fieldValue, nextPageDetails);
	}
}

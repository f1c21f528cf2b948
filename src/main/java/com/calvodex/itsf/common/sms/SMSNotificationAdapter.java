package com.calvodex.itsf.common.sms;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  The Interface of SMS Notification Adapter.
 */
public interface SMSNotificationAdapter {
	/**
	 *  Implementation of this method should contain logic to identify the service legacy or SIEM and perform appropriate actions
	 *  to send an SMS to a specific user.
	 *  
	 * @param message (String) Contains the SMS content/template to send.
	 * @param mobileNumbers (JSONArray) Contains the list of user mobile numbers. Each JSONObject in the JSONArray has key as userId and value as user Mobile Number.	 
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject sendSMS (String message, JSONArray mobileNumbers) throws Exception;
	/**
	 * 	Implementation of this method should contain logic to get the mobile numbers of the user based on the userIds and returns it.
	 * 
	 * @param userIds (List<Long>) Contains userIds of the users.
	 * @return JSONArray
	 * @throws Exception
	 */
	public JSONArray getUserMobileNumbers (List<Long> userIds) throws Exception;
	/**
	 * Implementation of this method should contain logic for identify the service legacy or SIEM and fetch list 
	 * of active users mobile numbers who are allowed to access the roles given and returns it.
	 * 
	 * @param roleList (List<String>) Contains the list of roles allowed to access the user.
	 * @param isActiveUsersOnly (boolean)  Contains the parameter to load only the active users among users who are all allowed to access roles.
	 * @return JSONArray
	 * @throws Exception
	 */
	public JSONArray getMobileNumbersBasedOnRoles (List<String> roleList, boolean isActiveUsersOnly) throws Exception;
}

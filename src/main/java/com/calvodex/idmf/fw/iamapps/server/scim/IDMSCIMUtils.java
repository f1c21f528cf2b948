package com.calvodex.idmf.fw.iamapps.server.scim;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to perform some common SCIM operations. Some of the operations shall
 * be executed with the classes provided from the ADS framework.
 *
 * API method names(HttpMethod) and its usage:
 * GET -- Get a user's details from the application, by passing search criteria or id parameter
 * POST -- Create a user on the application
 * PUT -- Update a user on the application
 * PATCH -- Update a user on the application when the PUT request fails
 * DELETE -- Delete a user from the application.
 */
public class IDMSCIMUtils {

	/**
	 * constructProvisioningErrorRemark looks constants up by name ("SCIM_ERROR_" + code), not by
	 * httpStatus, so renaming a SCIM_ERROR_* constant breaks that lookup with
	 * IllegalArgumentException.
	 */
	public static enum ErrorRemarks{

		SCIM_ERROR_400("400","idmf.iamapps.scim.assignment.bad_request"),
		SCIM_ERROR_401("401","idmf.iamapps.scim.assignment.license_or_token_expiration"),
		SCIM_ERROR_408("408","idmf.iamapps.scim.assignment.request_time_out"),
		SCIM_ERROR_409("409","idmf.iamapps.scim.assignment.conflict"),
		SCIM_ERROR_429("429","idmf.iamapps.scim.assignment.rate_limit"),
		SCIM_ERROR_500("50X","idmf.iamapps.scim.assignment.common_error"),
		SCIM_ERROR_DEFAULT("XXX","idmf.iamapps.scim.assignment.common_error"),
		SCIM_USER_EXISTS("XXX", "idmf.iamapps.scim.assignment.existing_user"),
		SCIM_USER_RETRY_LIMIT_REACHED("XXX", "idmf.iamapps.scim.assignment.retry_limit_reached"),
		SCIM_MAX_LICENSE_REACHED("XXX", "idmf.iamapps.scim.assignment.max_license_reached"),
		INVALID_EMAIL_ID("XXX", "idmf.iamapps.scim.assignment.insufficient_data");
		String httpStatus;
		String remarks;

		ErrorRemarks(String httpStatus, String remarks) {
			this.httpStatus = httpStatus;
			this.remarks= remarks;
		}

		public String getRemarks() {
			return remarks;
		}

	}

	private static final Logger LOGGER = Logger.getLogger(IDMSCIMUtils.class.getName());

	/**
	 * Creates user in SCIM enabled application
	 * (Actions) To be performed:
	 * 1. Find whether the user already exists in the application using GET Method (filtered by userName).
	 *     - If it exists and updating is allowed, update that user in the application using PUT Method (PATCH if PUT fails).
	 *     - If it does not exist, create a new user in the application using POST Method.
	 * @param scimDetails
	 * @param userProps
	 * @return IDMSCIMAppUser
	 */
	public static IDMSCIMAppUser createUser(JSONObject scimDetails, JSONObject userProps ) {
		HttpUtil.HttpResult httpResult = null;
		IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
		IDMSCIMAppUser idmscimAppUser = IDMSCIMAppUser.getInstance();
		String userEmail = userProps.optString("EMAIL", null);
		try{
			// Must run before constructUserObject, which replaces userProps with an object that
			// has "userName" rather than "USER_NAME". A null result, including a failed or errored
			// lookup, leads to a POST.
			String userId = getUserId(scimDetails,userProps);
			IDMSCIMInterface idmscimInterface = IDMAPIFactory.getIdmSCIMImpl();
			// The INVALID_EMAIL_ID flag checked below is set on this constructed object by
			// getValidMailId, not on the caller's properties.
			userProps =  constructUserObject(scimDetails,userProps);

			//Formatting SCIM Details to post details
			scimDetails.remove("START_INDEX_PARAM");
			// getUserId left FILTER_USER_NAME in scimDetails; it is cleared so the create or
			// update request is not sent as a filtered lookup.
			scimDetails.remove("FILTER_USER_NAME");
			if(scimDetails.has("REQUEST_ID")){
				scimDetails.remove("REQUEST_ID");
			}
			if(!userProps.has("INVALID_EMAIL_ID")) {
				if(userId == null){
					httpResult = idmscimInterface.processSCIMHttpRequest(scimDetails, new HttpPost().getMethod(), userProps);
				} else if (applicationsInterface.isUpdateUserAllowedWhileCreateUser() && userId != null) {
					scimDetails.put("REQUEST_ID", userId);
					httpResult = idmscimInterface.processSCIMHttpRequest(scimDetails, new HttpPut().getMethod(), userProps);
					if(!httpResult.isSuccess()){
						// The PATCH retry reuses the REQUEST_ID and body from the failed PUT.
						httpResult = idmscimInterface.processSCIMHttpRequest(scimDetails, new HttpPatch().getMethod(), userProps);
					}
				}
				if(httpResult != null){
					LOGGER.log(Level.INFO, "Response status from the application while creating the user (" + userEmail + "): " + (httpResult.isSuccess() ? "SUCCESS" : "FAILURE"));
					if (httpResult.isSuccess()) {
						idmscimAppUser.setProvisioningStatus(IDMSCIMConstants.ProvisioningStatus.SUCCESS);
						idmscimAppUser.setProvisioningRemarks("idmf.common.text.success");
						// get throws when the response has no "id". The catch then returns the
						// user with SUCCESS already set and no external id.
						idmscimAppUser.setUserAppExternalId(httpResult.getContentAsJSONObject().get("id").toString());
					}else{
						idmscimAppUser.setProvisioningStatus(IDMSCIMConstants.ProvisioningStatus.FAILURE);
						idmscimAppUser.setProvisioningRemarks(constructProvisioningErrorRemark(httpResult.getStatus()));
						// "-1" marks that no external id exists in the application.
						idmscimAppUser.setUserAppExternalId("-1");
					}
				}else{
					idmscimAppUser.setProvisioningStatus(IDMSCIMConstants.ProvisioningStatus.USER_EXISTS);
					idmscimAppUser.setProvisioningRemarks(IDMSCIMUtils.ErrorRemarks.SCIM_USER_EXISTS.getRemarks());
					idmscimAppUser.setUserAppExternalId(userId);
				}
			}else{
				idmscimAppUser.setProvisioningStatus(IDMSCIMConstants.ProvisioningStatus.INVALID_EMAIL_ID);
				idmscimAppUser.setProvisioningRemarks(IDMSCIMUtils.ErrorRemarks.INVALID_EMAIL_ID.getRemarks());
				idmscimAppUser.setUserAppExternalId("-1");
			}

		}catch (Exception e) {
			// On any exception the instance is returned with only the fields set before the throw.
			LOGGER.log(Level.SEVERE, "Error while adding user to application "  + e.getMessage(), e);
		}
		return idmscimAppUser;
	}

	/**
	 * Deletes user from SCIM enabled application
	 * @param scimDetails
	 * @param userProps
	 * @return Boolean
	 */
	public static Boolean deleteUser(JSONObject scimDetails, JSONObject userProps) {

		try {
			// Returns false when no user matches the name or on any exception. REQUEST_ID is left
			// in scimDetails afterwards.
			String userId = getUserId(scimDetails,userProps);
			if(userId != null){
				scimDetails.put("REQUEST_ID", userId);
				HttpUtil.HttpResult httpResult = processHttpRequest(scimDetails, new HttpDelete().getMethod());
				return httpResult.isSuccess();
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while deleting user from the application "  + e.getMessage(), e);
		}
		return false;
	}
	/**
	 * Check whether user is already exists on application SCIM
	 * @param scimDetails
	 * @param userProps
	 * @return String
	 */

	public static String getUserId(JSONObject scimDetails, JSONObject userProps) {
		String userExternalAppId = null;

		try {
			// Clears an id left by an earlier call before the filtered lookup.
			if (scimDetails.has("REQUEST_ID")) {
				scimDetails.remove("REQUEST_ID");
			}
			// getString throws when USER_NAME is absent, and the catch then returns null.
			scimDetails.put("FILTER_USER_NAME", userProps.getString("USER_NAME"));

			HttpUtil.HttpResult httpResult = processHttpRequest(scimDetails);
			if (httpResult.isSuccess()) {
				JSONObject responseJSON = new JSONObject(httpResult.getContent());
				if (responseJSON.has("Resources")) {
					JSONArray resourcesArray = responseJSON.getJSONArray("Resources");
					if(resourcesArray.length() > 0){
						// Only the first match is used when several users share the name.
						JSONObject resourcesObject = resourcesArray.getJSONObject(0);
						userExternalAppId = resourcesObject.get("id").toString();
					}
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while getting user id: ", e);
		}
		return userExternalAppId;
	}

	/**
	 *  This method fetches the values of USER_NAME, ACTIVE, FIRST_NAME, LAST_NAME and EMAIL attributes from User's details from the application.
	 * @param scimDetails
	 * @return JSONObject
	 */

	public static JSONObject getUserDetails(JSONObject scimDetails) {
		JSONObject userDetails = new JSONObject();
		try{
			scimDetails.put("REQUEST_END_POINT", "Users");
			HttpUtil.HttpResult httpResult = processHttpRequest(scimDetails);
			if (httpResult.isSuccess()) {
				JSONObject responseJSON = new JSONObject(httpResult.getContent());
				userDetails.put("USER_NAME", responseJSON.optString("userName", null));
				// getBoolean and getJSONObject throw when "active" or "name" is missing, so the
				// returned object may hold only USER_NAME.
				userDetails.put("ACTIVE", responseJSON.getBoolean("active"));
				JSONObject nameJsonObj = responseJSON.getJSONObject("name");
				userDetails.put("FIRST_NAME",nameJsonObj.optString("givenName"));
				userDetails.put("LAST_NAME",nameJsonObj.optString("familyName"));
				JSONArray emailArray = (JSONArray)responseJSON.get("emails");
				// If several emails are marked primary, the last one wins. With none marked, EMAIL
				// is not set.
				for(int j=0;j<emailArray.length();j++){
					JSONObject emailObject = emailArray.getJSONObject(j);
					String email = emailObject.optString("value", null);
					Boolean isPrimaryEmail = emailObject.optBoolean("primary", false);
					if (isPrimaryEmail) {
						userDetails.put("EMAIL", email);
					}
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error while getting user specific details from application "  + e.getMessage(), e);
		}
		return userDetails;
	}
	/**
	 * Get the SCIM API error message for the given http result
	 * @param httpResult
	 * @return String
	 * @throws Exception
	 */

	public static String getSCIMApiErrorMessage(HttpUtil.HttpResult httpResult) throws Exception {
		IDMSCIMInterface idmscimInterface = IDMAPIFactory.getIdmSCIMImpl();
		return idmscimInterface.getSCIMApiErrorMessage(httpResult, false);
	}

	/**
	 * Process the default GET type http request for the SCIM App
	 * @param scimDetails
	 * @return HttpUtil.HttpResult
	 * @throws Exception
	 */
	public static HttpUtil.HttpResult processHttpRequest(JSONObject scimDetails) throws Exception{
		return processHttpRequest(scimDetails,new HttpGet().getMethod());
	}

	/**
	 * Process the http request with the given method for the SCIM App
	 * @param scimDetails
	 * @param method
	 * @return HttpUtil.HttpResult
	 * @throws Exception
	 */

	public static HttpUtil.HttpResult processHttpRequest(JSONObject scimDetails, String method) throws Exception{
		IDMSCIMInterface idmscimInterface = IDMAPIFactory.getIdmSCIMImpl();
		return idmscimInterface.processSCIMHttpRequest(scimDetails,method,new JSONObject());
	}

	/**
	 * Constructs user object which is going to be passed along with http request
	 * @param scimDetails
	 * @param userProps
	 * @return JSONObject
	 * @throws Exception
	 */

	public static JSONObject constructUserObject(JSONObject scimDetails, JSONObject userProps) throws Exception {
		JSONObject userJsonObj = new JSONObject();
		JSONObject nameObj = new JSONObject();
		nameObj.put("formatted", userProps.optString("FIRST_NAME", null) + userProps.optString("LAST_NAME", null));
		nameObj.put("givenName",userProps.optString("FIRST_NAME", null));
		// optString without a default gives "" for a missing key, so a missing or empty last name
		// falls back to the first name.
		nameObj.put("familyName",!"".equals(userProps.optString("LAST_NAME")) ? userProps.optString("LAST_NAME", null) :  userProps.optString("FIRST_NAME", null));
		JSONObject emailObj = new JSONObject();
		// Passing userJsonObj lets getValidMailId put the INVALID_EMAIL_ID flag on the returned
		// object.
		emailObj.put("value", getValidMailId(userProps,userJsonObj));
		emailObj.put("primary", true);
		JSONArray emailArray = new JSONArray();
		emailArray.put(emailObj);
		userJsonObj.put("emails",emailArray);
		IDMSCIMInterface idmscimInterface = IDMAPIFactory.getIdmSCIMImpl();
		String[] schemas = idmscimInterface.getSCIMSchemas(scimDetails.optString("SCIM_VERSION"));
		userJsonObj.put("schemas",schemas);
		userJsonObj.put("userName", userProps.optString("USER_NAME", null));
		userJsonObj.put("name", nameObj);
		// Users are created active unless ACTIVE is given as false.
		userJsonObj.put("active",userProps.optBoolean("ACTIVE", true));

		if(userProps.has("EXTERNAL_ID")){
			userJsonObj.put("externalId", userProps.optString("EXTERNAL_ID", null));
		}
		return userJsonObj;
	}


	/**
	 * Get a valid mail-id from the EMAIL or USER_NAME property; marks userJsonObj with INVALID_EMAIL_ID when neither is valid
	 * @param userProps
	 * @param userJsonObj
	 * @return String
	 */
	public static String getValidMailId(JSONObject userProps, JSONObject userJsonObj){
		String mailId="";
		// EMAIL takes precedence over USER_NAME. When neither is a valid address, "" is returned
		// along with the flag.
		if(userProps.has("EMAIL") && StrUtil.isValidEmailID(userProps.optString("EMAIL"))) {
			mailId = userProps.optString("EMAIL");
		}else if(userProps.has("USER_NAME") && StrUtil.isValidEmailID(userProps.optString("USER_NAME"))) {
			mailId = userProps.optString("USER_NAME");
		}else{
			userJsonObj.put("INVALID_EMAIL_ID",true);
		}
		return mailId;
	}

	/**
	 * Maps the http status code to the provisioning error remark key
	 * @param statusCode
	 * @return String
	 */
	public static String constructProvisioningErrorRemark(Integer statusCode) {
		String remark = null;
		// Every code at or above SERVER_DOWN shares one remark. Only a constant named
		// "SCIM_ERROR_" + SERVER_DOWN can back this lookup.
		if (statusCode >= IDMSCIMConstants.SERVER_DOWN) {
			remark = IDMSCIMUtils.ErrorRemarks.valueOf(IDMSCIMUtils.ErrorRemarks.class, "SCIM_ERROR_" + IDMSCIMConstants.SERVER_DOWN).getRemarks();
		} else if (IDMSCIMConstants.SCIM_POSSIBLE_ERRORS.contains(statusCode)) {
			// Each code in SCIM_POSSIBLE_ERRORS needs a matching SCIM_ERROR_<code> constant, or
			// valueOf throws.
			remark = IDMSCIMUtils.ErrorRemarks.valueOf(IDMSCIMUtils.ErrorRemarks.class, "SCIM_ERROR_" + statusCode).getRemarks();
		} else if (!IDMSCIMHandler.isSuccess(statusCode)) {
			remark = IDMSCIMUtils.ErrorRemarks.valueOf(IDMSCIMUtils.ErrorRemarks.class, "SCIM_ERROR_DEFAULT").getRemarks();
		}
		// Null for success codes. A null statusCode throws on unboxing.
		return remark;
	}
}

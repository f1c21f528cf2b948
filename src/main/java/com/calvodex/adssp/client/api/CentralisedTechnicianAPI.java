/*
 * Serves the servlet requests that create, delete, enable or disable, and modify helpdesk
 * technician accounts, and writes a JSON reply with STATUS, optional ERROR_CODE and per-user
 * messages. Each handler first calls isUserAuthorized, which throws unless the caller named in the
 * request parameters is an admin. Target users come from the "userDetails" parameter, a JSON array
 * of {domainName, userList} entries; create resolves them through DomainHandler, while the other
 * handlers load matching AaaLogin rows with getUsersDataObject. Per-user failures go through
 * setResponseErrorMessage, which groups them by domain under MESSAGE. That method reads
 * domainNameMap, the one piece of state shared by the singleton; getUsersDataObject is what fills
 * it.
 */
package com.calvodex.adssp.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralisedTechnicianAPI
{
	/**
	 * volatile makes a thread that skips the lock in getInstance see a fully constructed object,
	 * which the double-checked locking depends on.
	 */
	private static volatile CentralisedTechnicianAPI instance = null;
	public static final Logger LOGGER = Logger.getLogger(CentralisedTechnicianAPI.class.getName());
	/**
	 * Maps the internal domain name used in AaaLogin back to the domainName string the caller
	 * sent. getUsersDataObject adds entries and nothing shown removes them, so the singleton keeps
	 * them across requests.
	 */
	private HashMap domainNameMap = new HashMap();
	
	/**
	 * Lazy singleton: the second null check inside the lock stops two threads that both saw null
	 * from each creating an instance.
	 */
	public static CentralisedTechnicianAPI getInstance() 
	{
		if (instance == null) 
		{
			synchronized (CentralisedTechnicianAPI.class) 
			{
				if (instance == null) 
				{
					instance = new CentralisedTechnicianAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Besides the caller's identity, expects "roles" (a JSON array of one role name), an optional
	 * "PASSWORD" and "userDetails". Users under PRODUCT_AUTHENTICATION are created one by one with
	 * that password. Directory users are turned into DNs and added in one batch call per domain
	 * entry.
	 */
	public void createTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException	
	{
		JSONObject responseJSON = new JSONObject();
		try
		{
			isUserAuthorized(request);
			JSONObject requestJSON = getTechnicianInputParams(request);
			boolean isUserCountExceeded = false;
			try
			{
				// If the license state cannot be read, the count is treated as exceeded, so
				// creation is refused with HDT006 rather than allowed.
				isUserCountExceeded = LicenseUtil.isUserCountExceeded();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.INFO," "+e);
				isUserCountExceeded = true;
				
			}
			if(requestJSON.get("roleId") == null)
			{
				responseJSON.put("STATUS","FAILURE");
			}
			else if(isUserCountExceeded)
			{
				responseJSON.put("ERROR_CODE", "HDT006");
				responseJSON.put("STATUS", "FAILURE");
			}
			else
			{
				JSONArray statusData = new JSONArray();
				JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));
				for(int i=0;i < userDataArray.length();i++)
				{
					JSONObject userData = userDataArray.getJSONObject(i);
					// Normalises the caller's domain string. PRODUCT_AUTHENTICATION stands for the
					// product's own accounts, which have no directory domain details, so the next
					// check accepts it explicitly.
					String domainName = DomainHandler.getMatchingDomainName(userData.optString("domainName"));
					JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
					if(domainDetails.has("DOMAIN_NAME") || domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION"))
					{
						JSONArray userList = userData.getJSONArray("userList");
						String[] userArray = JSONUtil.getStringArray(userList);
						JSONArray userDN = new JSONArray();
						for (String userName : userArray)
						{
							if(domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION"))
							{
								try
								{
									String password = requestJSON.optString("password");
									// On a policy failure this writes HDT007 and a localised
									// MESSAGE into responseJSON and returns false, so that user is
									// skipped with no statusData entry.
									if(validateTechnicianPassword(userName, password, request, responseJSON))
									{
										// Every user in the list gets the same PASSWORD value from
										// the request.
										TechnicianHandler.createADSSPTechnician(userName, password,Long.valueOf(requestJSON.optLong("roleId")));
									}
								}
								catch(Exception e)
								{
									JSONObject statusJSON = new JSONObject();
									statusJSON.put("message", e.getMessage());
									responseJSON.put("STATUS", "FAILURE");
									setResponseErrorMessage(userName, userData.optString("domainName"), statusData, statusJSON, responseJSON);
								}
							}
							else
							{
								// Restriction is checked by the user's OBJECT_GUID. Only
								// unrestricted users have their DN queued for the batch add below.
								String objectGUID = UserUtil.getReqUserAttribute(userName, domainName, "OBJECT_GUID");
								if(!PolicyHandler.isUserRestricted(objectGUID))
								{
									userDN.put(UserUtil.getUserDNFrmDB(domainName, userName));
								}
								else
								{
									JSONObject statusJSON = new JSONObject();
									statusJSON.put("message", "adssp.reports.audit_report.user_attempts.error.user_restricted");
									responseJSON.put("STATUS", "FAILURE");
									// The request is passed here because the restricted-user
									// branch of setResponseErrorMessage reads request[0] to
									// localise its message.
									setResponseErrorMessage(userName, userData.optString("domainName"), statusData, statusJSON, responseJSON,request);
								}
								
							}
						}
						// The batch call is skipped for product accounts, which were already
						// created above, and when every directory user was restricted.
						if(!domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION") && !userDN.isEmpty())
						{
							try
							{
								TechnicianHandler.addDomainTechnician(domainName,userDN, new JSONArray(), Long.valueOf(requestJSON.optLong("roleId")));
							}
							catch(Exception e)
							{
								JSONObject statusJSON = new JSONObject();
								// A NativeException message is mapped through getCustomizedError;
								// any other exception's message is reported as is.
								if(e instanceof NativeException)
								{
									String exceptionMsg = ((NativeException)e).getExceptionMsg();
									statusJSON.put("message", SelfServiceUtil.getCustomizedError(exceptionMsg));
								}
								else
								{
									statusJSON.put("message", e.getMessage());
								}
								responseJSON.put("STATUS", "FAILURE");
								// A batch failure is recorded once, with the string form of the
								// whole DN array as the user name.
								setResponseErrorMessage(userDN.toString(),userData.optString("domainName"), statusData, statusJSON, responseJSON);
							}
						}
					} 
					else
					{
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("message", "Domain not available");
						responseJSON.put("STATUS", "FAILURE");
						responseJSON.put("ERROR_CODE", "HDT005");
						// Empty user name because the failure applies to the whole domain entry,
						// not to one user.
						setResponseErrorMessage("",userData.optString("domainName"), statusData, statusJSON, responseJSON);
					}
				}
			}
			// Only failure paths set STATUS, so its absence here means no failure was recorded.
			if(!responseJSON.has("STATUS")){
				responseJSON.put("STATUS", "SUCCESS");
			}
		}
		catch (Exception ex)
		{
			responseJSON.put("STATUS", "FAILURE");
			// isUserAuthorized throws with the message "HDTOO2", and that code is passed through;
			// any other exception becomes HDT003. Entries already written to responseJSON are kept
			// here, unlike in delete and enable/disable, which start a fresh object.
			responseJSON.put("ERROR_CODE", ("HDTOO2".equals(ex.getMessage()) ? ex.getMessage() : "HDT003"));
			LOGGER.log(Level.INFO, "Exception in create Technician",ex);
		} 
		CommonUtil.setResponseJSON(response, responseJSON.toString());
	}

	/**
	 * Only users that match an AaaLogin row are processed; a listed name with no row gives neither
	 * a delete nor a message.
	 */
	public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
	{
		JSONObject responseJSON = new JSONObject();
		try
		{
			isUserAuthorized(request);
			JSONArray statusData = new JSONArray();
			Iterator iterator = getUsersDataObject(request).getRows("AaaLogin");
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				Long loginId = (Long) row.get("LOGIN_ID");
				String userName = (String) row.get("NAME");
				String domainName = (String) row.get("DOMAINNAME");
				// LOGIN_ID 1 is treated as the default admin and is always refused.
				if (1L == loginId.longValue()){
					JSONObject statusJSON = new JSONObject();
					statusJSON.put("message", "Cannot delete default admin");
					responseJSON.put("STATUS", "FAILURE");
					setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
					continue;
				}
				// Runs before the delete for every non-default user, whether or not the delete
				// then succeeds.
				TechnicianHandler.changeTechnicianSchedulerProps(loginId);
				if (!ADSSPUserHandler.deleteADSSPUser(loginId)){
					JSONObject statusJSON = new JSONObject();
					statusJSON.put("message", "Unable to delete user");
					responseJSON.put("STATUS", "FAILURE");
					setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
				}
			}
			if(!responseJSON.has("STATUS")){
				responseJSON.put("STATUS", "SUCCESS");
			}
		}
		catch (Exception e) {
			// Replacing the object drops any per-user messages gathered before the exception.
			responseJSON = new JSONObject();
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", ("HDTOO2".equals(e.getMessage()) ? e.getMessage() : "HDT003"));
			LOGGER.log(Level.INFO, "Exception in delete Technician", e);
		}
		CommonUtil.setResponseJSON(response, responseJSON.toString());
	}

	/**
	 * An "action" of "disable" (any case) sets DISABLED and any other value sets ACTIVE. A missing
	 * action throws at equalsIgnoreCase and ends in HDT003 through the outer catch.
	 */
	public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
	{

		JSONObject responseJSON = new JSONObject();
		try
		{
			isUserAuthorized(request);
			JSONObject requestJSON = new JSONObject();
			JSONArray statusData = new JSONArray();
			String action = request.getParameter("action");
			Iterator iterator = getUsersDataObject(request).getRows("AaaLogin");
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				Long userId = (Long) row.get("USER_ID");
				String userName = (String) row.get("NAME");
				String domainName = (String) row.get("DOMAINNAME");
				requestJSON.put("userId", userId);
				// Here the default-admin check uses USER_ID 1, where delete uses LOGIN_ID.
				if (1L == userId.longValue()){
					JSONObject statusJSON = new JSONObject();
					statusJSON.put("message", "Cannot modify default admin");
					responseJSON.put("STATUS", "FAILURE");
					setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
					continue;
				}
				String status = "ACTIVE";  
				if (action.equalsIgnoreCase("disable")){  
					status = "DISABLED";
				}  
				try {
					String tableName = "AaaUserStatus";
					// Comparison 0 is an equality match on USER_ID, as in getUsersDataObject.
					Criteria crit = new Criteria(Column.getColumn(tableName,"USER_ID"), userId,0);
					DataObject dObj = CommonUtil.getPersistence().get(tableName,crit);
					// A user with no AaaUserStatus row is left unchanged and no failure is
					// recorded.
					if(dObj.size(tableName) > 0){
						Row userStatusRow = dObj.getFirstRow(tableName);  
				       	userStatusRow.set("STATUS", status);
				        dObj.updateRow(userStatusRow);
				        CommonUtil.getPersistence().update(dObj);
				        // Disabling also ends the user's open sessions. A failure there is only
				        // logged at FINE and does not affect STATUS.
				        if(status.equals("DISABLED")){
				        	try {
				        		AuthUtil.closeAllSessions(userId);
							} catch (Exception ex) {
								LOGGER.log(Level.FINE," "+ex);
							}
				        }
					}
				} catch (Exception ex) {
					JSONObject statusJSON = new JSONObject();
					String message = "Problem while enabling/disabling the Technician. Error is " + ex.getMessage();
					statusJSON.put("message", message);
					responseJSON.put("STATUS", "FAILURE");
					setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
					LOGGER.log(Level.INFO, message);
				}
			}
			if(!responseJSON.has("STATUS")){
				responseJSON.put("STATUS", "SUCCESS");
			}
		} catch (Exception e) {
			responseJSON = new JSONObject();
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", ("HDTOO2".equals(e.getMessage()) ? e.getMessage() : "HDT003"));
			LOGGER.log(Level.INFO, "Exception in delete Technician", e);
		}
		CommonUtil.setResponseJSON(response, responseJSON.toString());
	}

	/**
	 * For each matched login: changes the role, closes sessions if that worked, and resets the
	 * password for product accounts when a non-empty PASSWORD was sent.
	 */
	public void modifyTechnician(HttpServletRequest request,HttpServletResponse response) throws JSONException, IOException
	{
		JSONObject responseJSON = new JSONObject();			
		JSONArray statusData = new JSONArray();
		try
		{
			isUserAuthorized(request);
			JSONObject requestJSON = getTechnicianInputParams(request);
			if(requestJSON.get("roleId") != null)
			{
				Iterator iterator = getUsersDataObject(request).getRows("AaaLogin");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					Long userId = (Long) row.get("USER_ID");
					String userName = (String) row.get("NAME");
					String domainName = (String) row.get("DOMAINNAME");
					String errorMessage = null;
					if (1L == userId.longValue()){
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("message", "Cannot modify default admin");
						responseJSON.put("STATUS", "FAILURE");
						setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
						continue;
					}
					if(!TechnicianHandler.changeRoleID(userId, Long.valueOf(requestJSON.optLong("roleId")), new String())){
						errorMessage = "Role change failed";
					}
					else{
						try {
							// Sessions are closed only after a successful role change.
							AuthUtil.closeAllSessions(userId);
						} catch (Exception ex) {
							LOGGER.log(Level.FINE," "+ex);
						}
					}
					// "ADSelfService Plus Authentication" is the AaaLogin domain that
					// getUsersDataObject uses for PRODUCT_AUTHENTICATION, so only product accounts
					// get a password reset.
					if(requestJSON.has("password") && !"".equals(requestJSON.optString("password")) && "ADSelfService Plus Authentication".equals(domainName)){
						try {
							String password = requestJSON.optString("password");
							if(validateTechnicianPassword(userName, password, request, responseJSON))
							{
								String serviceName = ADSMPersUtil.getServiceName(userName);
								AuthUtil.changePasswordForUser(userName, serviceName, null, password, "ADSelfService Plus Authentication");
							}
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception while resetting password", e);
							errorMessage = e.getMessage();
						}
					}
					// Once an ERROR_CODE is present, for example HDT007 from password validation,
					// later per-user errors are no longer added to the reply.
					if(errorMessage != null && !responseJSON.has("ERROR_CODE")){
						responseJSON.put("STATUS", "FAILURE");
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("message", errorMessage);
						statusData.put(statusJSON);
						setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
						continue;
					}
					// STATUS is reassigned for each user, so its final value reflects the last
					// user that reached this line.
					if(!responseJSON.has("ERROR_CODE")){
						responseJSON.put("STATUS", "SUCCESS");
					}
					
				}
			}else{
				responseJSON.put("STATUS", "FAILURE");
			}
			
		} catch (Exception e) {
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", ("HDTOO2".equals(e.getMessage()) ? e.getMessage() : "HDT003"));
			LOGGER.log(Level.INFO, "Exception in create Technician", e);
		}
		CommonUtil.setResponseJSON(response, responseJSON.toString());
	}

	/**
	 * "roles" must parse as a JSON array. More than one element throws, and an empty array makes
	 * getString(0) throw a JSONException; both reach the caller's catch and become HDT003. The
	 * password is stored only when it is non-empty.
	 */
	private JSONObject getTechnicianInputParams(HttpServletRequest request) throws Exception
	{
		JSONObject reqJsonObject = new JSONObject();
		JSONArray rolesArray = new JSONArray(request.getParameter("roles"));
		if(rolesArray.length()>1)
		{
			throw new Exception("Multi Role Not supported");
		}
		String password = request.getParameter("PASSWORD");
		if(password != null && !password.equalsIgnoreCase(""))
		{
			reqJsonObject.put("password", password);			
		}
		Long roleId = ADSSPRoleHandler.getRoleIdForRole(rolesArray.getString(0));
		reqJsonObject.put("roleName", rolesArray.getString(0));
		reqJsonObject.put("roleId", roleId);
		return reqJsonObject;
	}

	private boolean validateTechnicianPassword(String userName, String password, HttpServletRequest request, JSONObject responseJSON) throws Exception
	{
		// The password is checked against the technician policy, with an empty second argument.
		JSONObject pwdCheckResult = PPEHandler.validatePasswordPolicy(password, "", PolicyHandler.getTechnicianPolicyID().longValue(), userName);
		boolean isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");
		if(!isValidPassword)
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", "HDT007");
			responseJSON.put("MESSAGE", rb.getString(pwdCheckResult.optString("statusMsg")));
		}
		return isValidPassword;
	}

	/**
	 * Groups failures by domain. Two failures for users "a" and "b" under "corp" become one
	 * statusData entry {domainName:"corp", MESSAGE:[{userName:"a",...},{userName:"b",...}]}.
	 * STATUS becomes FAILURE and responseJSON.MESSAGE points at the whole statusData array.
	 */
	private void setResponseErrorMessage(String userName,String domainName, JSONArray statusData,JSONObject status,JSONObject responseJSON,HttpServletRequest...request) throws JSONException
	{
		JSONArray statusArray = new JSONArray();
		// First maps the internal name back to the caller's string, then reports the product
		// domain as PRODUCT_AUTHENTICATION, so domain names in replies match what the caller sent.
		domainName = domainNameMap.containsKey(domainName) ? (String)domainNameMap.get(domainName) : domainName ;
		if(domainName.equalsIgnoreCase("ADSelfService Plus Authentication")){
		domainName = "PRODUCT_AUTHENTICATION";
		}
		JSONObject domainJSON = JSONUtil.getJSONObject(statusData, "domainName", domainName);
		if(domainJSON == null){
			domainJSON = new JSONObject();
			domainJSON.put("domainName", domainName);
			domainJSON.put("MESSAGE", statusArray);
			statusData.put(domainJSON);
		}else{
			// The existing MESSAGE array is reused, so the put below appends to the domain entry
			// already stored in statusData.
			statusArray = domainJSON.optJSONArray("MESSAGE");
		}
		JSONObject statusJSON = new JSONObject();
		responseJSON.put("STATUS","FAILURE");
		String message = status.optString("message","");
		statusJSON.put("MESSAGE", message);
		// The account-exists message key adds HDT001. The restricted-user key adds HDT007 and
		// replaces the key with localised text, which needs request[0].
		if(message.contains("adssp.configuration.technician.user_account_exist")){
			statusJSON.put("ERROR_CODE", "HDT001");
		} else if(message.equals("adssp.reports.audit_report.user_attempts.error.user_restricted")){
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request[0]);
			statusJSON.put("ERROR_CODE", "HDT007");
			statusJSON.put("MESSAGE", rb.getString("adssp.reports.audit_report.user_attempts.error.user_restricted"));
		}
		statusJSON.put("userName", userName);
		statusArray.put(statusJSON);
		responseJSON.put("MESSAGE", statusData);
	}
	
	
	
	/**
	 * Builds an OR of one clause per userDetails entry, each being NAME IN userList AND DOMAINNAME
	 * equal to the matched domain. For example, [{corp:[a,b]},{PRODUCT_AUTHENTICATION:[x]}] gives
	 * (NAME IN (a,b) AND DOMAINNAME = matched corp name) OR (NAME IN (x) AND DOMAINNAME =
	 * "ADSelfService Plus Authentication").
	 */
	private DataObject getUsersDataObject(HttpServletRequest request) throws Exception
	{
		JSONArray userDetails = new JSONArray(request.getParameter("userDetails")); 
		Criteria criteria = null;
		for(int i=0;i<userDetails.length();i++)
		{
			JSONObject domainJSON = userDetails.getJSONObject(i);
			String domainName = DomainHandler.getMatchingDomainName(domainJSON.optString("domainName"));
			if(domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION"))
			{
			domainName = "ADSelfService Plus Authentication";
			}
			// Records the caller's spelling so setResponseErrorMessage can report errors under it.
			domainNameMap.put(domainName, domainJSON.optString("domainName"));
			JSONArray userList = domainJSON.optJSONArray("userList");
			String userArray[] = new String[userList.length()];
			for(int j=0;j<userArray.length;j++)
			{
				userArray[j] = userList.optString(j);
			}
			// 8 = IN over the user names, 0 = EQUAL on the domain
			Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin","NAME"),userArray,8);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainName,0));
			if(criteria == null)
			{
				criteria = userCriteria;
			}
			else
			{
				criteria = criteria.or(userCriteria);
			}
		}
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
		return dataObject;
	}
	
	
	/**
	 * Takes the caller's identity from the request parameters userName, domainName and
	 * isProductUser; "true" selects the product's own domain. Returns normally only when a login
	 * exists and belongs to an admin. Otherwise it throws "HDTOO2", which each handler's catch
	 * copies into ERROR_CODE.
	 */
	private void isUserAuthorized(HttpServletRequest request) throws Exception
	{
		String loggedInUserName = request.getParameter("userName");
		String loggedInDomainName = request.getParameter("domainName");
		String isProductUser = request.getParameter("isProductUser");
		if("true".equalsIgnoreCase(isProductUser))
		{
			loggedInDomainName = "ADSelfService Plus Authentication";
		}
		else
		{
			loggedInDomainName = DomainHandler.getMatchingDomainName(loggedInDomainName);
		}
		Long loginId = ADSSPUserHandler.getLoginId(loggedInUserName, loggedInDomainName);
		if(loginId != null && ADSSPRoleHandler.isAdminUser(loginId))
		{
			return;
		}
		throw new Exception("HDTOO2");
	}
}

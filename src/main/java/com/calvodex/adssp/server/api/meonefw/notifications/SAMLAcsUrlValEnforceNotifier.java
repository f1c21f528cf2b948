/*
 * Raises a critical notification while the EXCLUDE_APP_FROM_ACS_VALIDATION parameter holds a
 * non-empty value, pointing the user to the SSO application tab. isNotificationAvailable builds
 * the entry and stores it in a static JSON map shared by all instances. getNotification returns
 * the stored entries whose IS_ENABLED flag is true. No role check is made, so the outcome is the
 * same for every user ID.
 */
package com.calvodex.adssp.server.api.meonefw.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SAMLAcsUrlValEnforceNotifier implements NotificationInterface, NotificationConstants {
	
	private static Logger logger = Logger.getLogger(ADSEnforceHTTPSImpl.class.getName());

	private static String notificationName = "SAML_ACS_ISSUE";

	private static final String SAML_ACS_ISSUE = "0";
	
	/**
	 * Shared across instances under key "0"; the constructor resets it to an empty object, which
	 * getNotification drops because optBoolean returns false for a missing key.
	 */
	private static JSONObject notifications = new JSONObject();
	
	public SAMLAcsUrlValEnforceNotifier()
	{
		try
		{
			notifications.put(SAML_ACS_ISSUE, new JSONObject());
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "::Exception in the SAMLAcsUrlValEnforceNotifier::" + e.getMessage());
		}
	}


	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		try
		{
			// An empty value leaves the result false and the stored entry untouched.
			String notAllowedAppConfigIds = ADSSPPersUtil.getSyMParameter("EXCLUDE_APP_FROM_ACS_VALIDATION", true);
			
			if(!StringUtil.isEmpty(notAllowedAppConfigIds))
			{
				JSONObject notifDetails = new JSONObject();
				
				notifDetails.put("ICON", Icon.CRITICAL);
				notifDetails.put("MESSAGE", "adssp.notification_center.saml_acs_issue.message");
				notifDetails.put("ACTION_TEXT", "adssp.notification_center.saml_acs_issue.action_text");
				notifDetails.put("ACTION", "onClickSSOApplicationTab");
				notifDetails.put("NOTIFICATION_NAME", notificationName);
				notifDetails.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(Icon.CRITICAL))); 
				// Integer.parseInt("0") gives the numeric ID 0, matching the map key.
				notifDetails.put("NOTIFICATION_ID", Integer.parseInt(SAML_ACS_ISSUE));
				notifDetails.put("IS_ENABLED", true);
				// Users may dismiss this notification, unlike the agent HTTPS and bad certificate
				// notifiers.
				notifDetails.put("IS_DISMISSABLE", true);
				
				notifications.put(SAML_ACS_ISSUE, notifDetails);
				
				isNotificationAvailable = true;
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and the method returns false.
			logger.log(Level.SEVERE, "Error when checking the notification availability for SAML SSO ACS Issue Notification :: " + e.getMessage());
		}

		return isNotificationAvailable;
	}
	
	
	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		JSONArray notifArray = new JSONArray();
		
		Iterator it = notifications.keys();
		
		while(it.hasNext())
		{
			JSONObject notifDetails = notifications.getJSONObject((String) it.next());
			
			if(notifDetails.optBoolean("IS_ENABLED"))
			{
				notifArray.put(notifDetails);
			}
		}
		
		return notifArray;
	}

	@Override
	public Boolean setNotification(JSONObject structure) throws Exception
	{
		return null;
	}

	@Override
	public JSONObject notificationAction(JSONObject action) throws Exception
	{
		return null;
	}
	
}

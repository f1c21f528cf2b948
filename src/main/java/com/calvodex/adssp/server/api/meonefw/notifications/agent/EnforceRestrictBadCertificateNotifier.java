/*
 * Alerts users who handle logon agents that the RESTRICT_BAD_CERT agent property is off.
 * isNotificationAvailable picks a role ID from the user's admin status, then checks action 84 on
 * that role and the property. When both pass, it stores one non-dismissable entry in a static JSON
 * map, and getNotification returns the map's entries whose IS_ENABLED flag is true. Only the
 * default admin is given an action, which calls navigateToAgentCustomization.
 */
package com.calvodex.adssp.server.api.meonefw.notifications.agent;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnforceRestrictBadCertificateNotifier implements NotificationInterface, NotificationConstants
{
	private static final String NOTIFIER_NAME = "RESTRICT_BAD_CERTIFICATE_NOTIFIER";

	private static final String RESTRICT_BAD_CERTIFICATE_NOTIFIER = "0";

	private static JSONObject notifications = new JSONObject();

	private static final Logger LOGGER = Logger.getLogger(EnforceRestrictBadCertificateNotifier.class.getName());
	
	private static final Long SUPER_ADMIN_ROLE_ID = 1L; 
	
	private static final Long OPERATOR_ROLE_ID = 2L; 

	private static final Long GINA_ACTION_ID = 84L;

	public EnforceRestrictBadCertificateNotifier()
	{
		try
		{
			// Seeds key "0" with an empty object; with no IS_ENABLED key it is left out of
			// getNotification's result.
			notifications.put(RESTRICT_BAD_CERTIFICATE_NOTIFIER, new JSONObject());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "::Exception in the EnforceRestrictBadCertificateNotifier::" + e.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		try
		{
			boolean isDefaultAdmin = ADSSPRoleHandler.isDefaultAdmin(userId);
			// Role 1 applies to admins and role 2 to everyone else; for the default admin the role
			// check is skipped by short-circuit. Example: a non-default admin is checked against
			// role 1, a plain user against role 2.
			Long roleId = SUPER_ADMIN_ROLE_ID;
			if (!isDefaultAdmin && !ADSSPRoleHandler.isAdminUser(userId)) {
				roleId = OPERATOR_ROLE_ID;
			}
			
			// The property value is cast to Boolean and negated; a null value throws on unboxing
			// and the catch block returns false.
			if ((isDefaultAdmin || ADSSPRoleHandler.isActionIdPresentForRole(roleId, GINA_ACTION_ID)) && !(Boolean) AgentSchedulerHandler.getCustomPropValue("RESTRICT_BAD_CERT"))
			{
				JSONObject notifcationDetails = new JSONObject();
				notifcationDetails.put("ICON", Icon.CRITICAL);
				// Non-default admins and operators get a message with no ACTION, so no button is
				// shown.
				if (isDefaultAdmin)
				{
					notifcationDetails.put("MESSAGE", "adssp.notification_center.gina_customization.restrict_bad_cert.default_admin_message");
					// Reuses the action text key of the HTTPS notifier.
					notifcationDetails.put("ACTION_TEXT", "adssp.notification_center.enforce_https.action_text");
					notifcationDetails.put("ACTION", "navigateToAgentCustomization");
				}
				else
				{
					notifcationDetails.put("MESSAGE", "adssp.notification_center.gina_customization.restrict_bad_cert.non_default_admin_message");
				}
				notifcationDetails.put("NOTIFICATION_NAME", NOTIFIER_NAME);
				notifcationDetails.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(Icon.CRITICAL)));
				// Integer.parseInt("0") gives 0, matching the map key.
				notifcationDetails.put("NOTIFICATION_ID", Integer.parseInt(RESTRICT_BAD_CERTIFICATE_NOTIFIER));
				notifcationDetails.put("IS_ENABLED", true);
				notifcationDetails.put("IS_DISMISSABLE", false);
				// Replaces the shared entry seen by every instance.
				notifications.put(RESTRICT_BAD_CERTIFICATE_NOTIFIER, notifcationDetails);

				isNotificationAvailable = true;
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and yield false.
			LOGGER.log(Level.SEVERE, "::Exception in the isNotificationAvailable::" + e.getMessage());
		}

		return isNotificationAvailable;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		 // Walks every key of the shared map, but with the single key "0" it returns at most one
		 // entry.
		 JSONArray notifArray = new JSONArray();
		
		 Iterator it = notifications.keys();
	
		 while (it.hasNext())
		 {
			 JSONObject notifDetails = notifications.getJSONObject((String)it.next());
			 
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
		return false;
	}

	@Override
	public JSONObject notificationAction(JSONObject action) throws Exception
	{
		return new JSONObject();
	}
}

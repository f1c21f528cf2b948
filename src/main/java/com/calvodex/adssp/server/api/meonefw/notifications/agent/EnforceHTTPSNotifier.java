/*
 * Warns users who handle logon agents that HTTPS is off while agents are installed or scheduled
 * for install. isNotificationAvailable checks the user's role, the access URL's HTTPS setting and
 * the agent state. When they pass, it stores one entry in a static JSON map, and getNotification
 * returns the map's entries with IS_ENABLED true. Admins get a message with a button that calls
 * onClickEnforceHTTPSNotification, while other qualifying users get a message only. The entry is
 * marked not dismissable.
 */
package com.calvodex.adssp.server.api.meonefw.notifications.agent;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnforceHTTPSNotifier implements NotificationInterface, NotificationConstants
{
	private static final String NOTIFIER_NAME = "LOGON_AGENT_HTTPS_ENFORCE_NOTIFIER";

	private static final String LOGON_AGENT_HTTPS_ENFORCE_NOTIFIER = "0";

	private static JSONObject notifications = new JSONObject();

	private static final Logger LOGGER = Logger.getLogger(EnforceHTTPSNotifier.class.getName());
	
	/**
	 * Role and action IDs passed to isActionIdPresentForRole when the user is not an admin.
	 */
	private static final Long OPERATOR_ROLE_ID = 2L;

	private static final Long GINA_ACTION_ID = 84L;

	public EnforceHTTPSNotifier()
	{
		try
		{
			// Seeds key "0" with an empty object, which getNotification skips since it has no
			// IS_ENABLED key.
			notifications.put(LOGON_AGENT_HTTPS_ENFORCE_NOTIFIER, new JSONObject());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "::Exception in the EnforceHTTPSNotifier::" + e.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		try
		{
			boolean isAdminUser = ADSSPRoleHandler.isAdminUser(userId);
			
			// All three parts must hold: the user is an admin or role 2 has action 84, HTTPS is
			// disabled, and at least one computer is in INSTALLED state or the install scheduler
			// is on. For example, zero installed computers with the scheduler enabled still
			// passes.
			if ((isAdminUser || ADSSPRoleHandler.isActionIdPresentForRole(OPERATOR_ROLE_ID, GINA_ACTION_ID)) &&
					!AccessURLHandler.isHttpsEnabled() && (LogonAgentInstallationHandler.getComputersCount("INSTALLED") > 0 || LogonAgentSchedulerHandler.isAgentInstallSchedulerEnabled()))
			{
				JSONObject notifcationDetails = new JSONObject();
				notifcationDetails.put("ICON", Icon.CRITICAL);
				// Only admins get ACTION and ACTION_TEXT; the operator message has neither, so no
				// button is offered.
				if (isAdminUser)
				{
					notifcationDetails.put("MESSAGE", "adssp.notification_center.gina_install.enforce_https.admin_user_message");
					notifcationDetails.put("ACTION_TEXT", "adssp.notification_center.enforce_https.action_text");
					notifcationDetails.put("ACTION", "onClickEnforceHTTPSNotification");
				}
				else
				{
					notifcationDetails.put("MESSAGE", "adssp.notification_center.gina_install.enforce_https.operator_user_message");
				}
				notifcationDetails.put("NOTIFICATION_NAME", NOTIFIER_NAME);
				notifcationDetails.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(Icon.CRITICAL)));
				notifcationDetails.put("NOTIFICATION_ID", Integer.parseInt(LOGON_AGENT_HTTPS_ENFORCE_NOTIFIER));
				notifcationDetails.put("IS_ENABLED", true);
				notifcationDetails.put("IS_DISMISSABLE", false);
				// Overwrites the shared entry for all instances; a failing check leaves the
				// previous entry as it was.
				notifications.put(LOGON_AGENT_HTTPS_ENFORCE_NOTIFIER, notifcationDetails);

				isNotificationAvailable = true;
			}
		}
		catch (Exception e)
		{
			// Failures are logged and reported as no notification.
			LOGGER.log(Level.SEVERE, "::Exception in the isNotificationAvailable::" + e.getMessage());
		}

		return isNotificationAvailable;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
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

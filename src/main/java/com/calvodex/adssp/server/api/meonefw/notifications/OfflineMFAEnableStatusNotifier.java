/*
 * Decides whether an admin should be told to turn on offline MFA for machine logons, and hands the
 * resulting notification to the notification framework. isNotificationAvailable runs the checks
 * and, when they pass, stores a filled entry in the shared static JSON map. getNotification later
 * returns each entry of that map whose IS_ENABLED flag is true. The constructor seeds the map with
 * an empty entry, so a getNotification call before any passing check returns an empty array. When
 * offline MFA is already on for a policy, the check switches the notification off in the
 * ADSNotificationCenter table instead.
 */
package com.calvodex.adssp.server.api.meonefw.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineMFAEnableStatusNotifier implements NotificationInterface, NotificationConstants
{
	private static String notificationName = "OFFLINE_MFA_ENABLE_STATUS_NOTIFIER";

	private static final String NOTIFICATION_ID = "0";
	/**
	 * Static, so every instance and every user share the one entry under key "0"; a later passing
	 * check overwrites it.
	 */
	private static JSONObject notifications = new JSONObject();
	private static Logger logger = Logger.getLogger(OfflineMFAEnableStatusNotifier.class.getName());

	/**
	 * Resets the entry under "0" to an empty object on each construction; an empty object has no
	 * IS_ENABLED key, so getNotification skips it.
	 */
	public OfflineMFAEnableStatusNotifier()
	{
		try
		{
			notifications.put(NOTIFICATION_ID, new JSONObject());
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,
					"::Exception in the OfflineMFAEnableStatusNotifier::" + e.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		try
		{
			// Reads the row's IS_ENABLED flag by notification name; if the value is null, unboxing
			// at the next line throws and the catch block leaves the result false.
			Boolean isNotificationEnabled = (Boolean) DBUtil.getColumnValue("ADSNotificationCenter",
					"IS_ENABLED", new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, 0));

			if (isNotificationEnabled)
			{
				JSONObject notifDetails = new JSONObject();
				
				if(ADSSPRoleHandler.isAdminUser(userId))
				{
					// Stays empty for admins who are not domain technicians; technicians get the
					// policy IDs of their own domain.
					String[] policyIDs = new String[] {};
	
					if (ADSSPRoleHandler.isDomainUserTechnician(userId))
					{
						policyIDs = CommonUtil.getArrayFromJSONArray(
								PolicyHandler.getDomainPolicyIDs(DomainHandler.getDomainName(userId)));
					}
					
					// Windows agents are those with OS type 1 or 2
					Criteria osTypeCriteria = new Criteria(Column.getColumn("AgentComputerDetails", "OS_TYPE_ID"), 1L, 0).
							or(new Criteria(Column.getColumn("AgentComputerDetails", "OS_TYPE_ID"), 2L, 0));
					
					Boolean isWindowsAgentInstalled = DBUtil.isRowExist("AgentComputerDetails", osTypeCriteria);
					
					// Both a Windows agent and machine logon MFA must be present before offline
					// MFA is looked at.
					if(isWindowsAgentInstalled && MFAConfigurationHandler.isMFAEnabledForPolicy("LOGON", "MACHINE", policyIDs) ) 
					{
						Boolean isOfflineMFAEnabledForAnyPolicy = MFAConfigurationHandler.isMFAEnabledForPolicy("OFFLINE_LOGIN", "MACHINE", policyIDs);
						
						if(!isOfflineMFAEnabledForAnyPolicy)
						{
						
							notifDetails.put("ICON", Icon.NORMAL);
							notifDetails.put("MESSAGE", "adssp.notification_center.offline_mfa_enable_notification.message");
							notifDetails.put("NOTIFICATION_NAME", notificationName);
							notifDetails.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(Icon.NORMAL)));
							notifDetails.put(NOTIFICATION_ID, Integer.parseInt(NOTIFICATION_ID));
							notifDetails.put("IS_ENABLED", true);
							notifDetails.put("IS_DISMISSABLE", true);
		
							notifications.put(NOTIFICATION_ID, notifDetails);
		
							isNotificationAvailable = true;
						}
						else
						{
							// Disabling the row makes later calls stop at the IS_ENABLED check, so
							// they no longer query agents or MFA settings.
							com.calvodex.ads.fw.common.db.DBUtil.updateColumn("ADSNotificationCenter", new Criteria(new Column("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, 0), "IS_ENABLED", false);
						}
					}
				}	
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "::Exception in the isNotificationAvailable::" + e.getMessage());
		}

		// Any exception from the checks is logged and yields false, so callers never see it
		// thrown.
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
	public Boolean setNotification(JSONObject jsonObject) throws Exception
	{
		return false;
	}

	@Override
	public JSONObject notificationAction(JSONObject jsonObject) throws Exception
	{
		return new JSONObject();
	}
}

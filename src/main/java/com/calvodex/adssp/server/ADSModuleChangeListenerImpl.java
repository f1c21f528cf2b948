/*
 * Reacts to module updates, and acts only on MAIL_SETTINGS_CONFIG, whose data must be a
 * JSONObject. When that object carries QUERY_PARAMS, it stops the SMTP connection and then passes
 * the NOTIFICATION_SETTINGS object to MailServerHandler. preUpdate does nothing.
 */
package com.calvodex.adssp.server;

import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;
import com.calvodex.adssp.server.mail.MailServerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSModuleChangeListenerImpl implements ModuleChangeListener
{
	private static final Logger LOGGER = Logger.getLogger("ADSModuleChangeListenerImpl");

	public void preUpdate(String moduleName, Object data)
	{

	}
	
	public void postUpdate(String moduleName,Object data) 
	{
		// moduleName must not be null, since equals is called on it directly.
		if(moduleName.equals("MAIL_SETTINGS_CONFIG"))
		{
			JSONObject cachedMailSettings = (JSONObject) data;
			
			this.handleOAuthMailSettingsPostSave(cachedMailSettings);
		}
	}

	private void handleOAuthMailSettingsPostSave(JSONObject cachedMailSettings)
	{
		// Any failure is only logged at INFO level, such as a missing NOTIFICATION_SETTINGS key or
		// a failing stop, so the caller's update is never interrupted.
		try
		{
			if(cachedMailSettings.has("QUERY_PARAMS"))
			{
				SendMailAPI.getInstance().stopSMTPConnection();
				
				JSONObject queryParams = cachedMailSettings.getJSONObject("QUERY_PARAMS");
				
				JSONObject notificationSettings = queryParams.getJSONObject("NOTIFICATION_SETTINGS");
				
				MailServerHandler.setNotificationSettings(notificationSettings);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,"Exception occurred in ADSPostProcessorImpl while saving Notification Settings ",e);
		}
	}
	
	
}

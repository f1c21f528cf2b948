/*
 * Warns that data export has no password while the GDPRCompliant system property is "true".
 * isNotificationAvailable either replaces key "0" of the inherited notifications with a critical,
 * dismissable entry that points to the gdprPrivacySettings action, or disables the existing entry.
 * The disable path reads the object the constructor seeded, so that key must exist before the
 * first call.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.ela.utils.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GDPRPrivacySettingsNotifier extends ELANotifier {

	private static final String GDPR_PRIVACY_STATUS = "0";
	private static Logger logger = Logger.getLogger(GDPRPrivacySettingsNotifier.class.getName());
	private static String notificationName = "GDPR_PRIVACY_NOTIFIER";
	
	public GDPRPrivacySettingsNotifier() {
		try
		{
			notifications.put("0", new JSONObject());
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception in instantiating class: GDPRPrivacySettingsNotifier "+e.getMessage());
		}
	}
	
	@Override
	public Boolean isNotificationAvailable(Long userID) throws Exception 
	{
		Boolean isNotificationAvailable = false;
		
		//Send notification if export password is not set and GDPR compliant is set to "true"
		if("true".equalsIgnoreCase( System.getProperty("GDPRCompliant", "false") ) && (Utils.getExportPasswordForUser(userID) == null || "null".equalsIgnoreCase( Utils.getExportPasswordForUser(userID) )))
		{
			JSONObject obj = new JSONObject();
			obj.put("ICON", NotificationConstants.Icon.CRITICAL);
			// MESSAGE and ACTION_TEXT hold resource keys, not resolved text.
			obj.put("MESSAGE", "ela.notification_center.gdpr_settings_enable_password_for_export");
			obj.put("ACTION_TEXT", "ela.notification_center.check_now");
			obj.put("ACTION", "gdprPrivacySettings");
			obj.put("NOTIFICATION_NAME", notificationName);
			// GDPR_PRIVACY_STATUS parses to 0, which matches the key the entry is stored under.
			obj.put("NOTIFICATION_ID", Integer.parseInt(GDPR_PRIVACY_STATUS));
			obj.put("IS_DISMISSABLE", true);
			obj.put("IS_ENABLED", true);
			obj.put("IS_CRITICAL", true);
			isNotificationAvailable = true;
			notifications.put("0", obj);
		}
		else{
			// Only IS_ENABLED changes, so any earlier message fields stay in the disabled entry.
			notifications.getJSONObject("0").put("IS_ENABLED", false);
		}
		
		return isNotificationAvailable;
	}
}

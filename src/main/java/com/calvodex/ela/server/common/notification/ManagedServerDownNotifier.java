/*
 * On the admin server outside demo mode, raises a critical, dismissable alert when at least one
 * collector is counted with status false. The constructor seeds an empty object under key "0".
 * Each check on the admin server either replaces that object with a full alert and returns true,
 * or marks it disabled.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.enterprise.AdminServerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManagedServerDownNotifier extends ELANotifier {

	private static Logger logger = Logger.getLogger(ManagedServerDownNotifier.class.getName());
	
	private static final String MANAGED_SERVER_STATUS = "0";
	private static String notificationName = "MANAGED_SERVER_DOWN_NOTIFIER"; 
	
	public ManagedServerDownNotifier () {
		try {
			notifications.put(MANAGED_SERVER_STATUS, new JSONObject());
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in instantiating class: ManagedServerDownNotifier " + e.getMessage());
		}
	}
	
	@Override
	public Boolean isNotificationAvailable (Long userId) throws Exception {
		boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
		Boolean isNotificationAvailable = false;

		// When this test fails neither branch runs, so the entry stored under "0" is left exactly
		// as it was and false is returned.
		if (!"true".equals(System.getProperty("demo")) && isAdminServer) {
			// Counts collectors whose status is false; a count of 1 or more triggers the alert.
			int msDownCount = AdminServerUtil.getInstance().getcollectorCountByStatus(false);
			if(msDownCount > 0){
				JSONObject obj = new JSONObject();
				obj.put("ICON", NotificationConstants.Icon.CRITICAL);
				obj.put("MESSAGE", "ela.notification_center.mananged_server_down");
				obj.put("ACTION_TEXT", "ela.notification_center.check_now");
				obj.put("ACTION", "managedServerDown");
				obj.put("NOTIFICATION_NAME", notificationName);
				obj.put("NOTIFICATION_ID", Integer.parseInt(MANAGED_SERVER_STATUS));
				obj.put("IS_DISMISSABLE", true);
				obj.put("IS_ENABLED", true);

				isNotificationAvailable = true;
				notifications.put(MANAGED_SERVER_STATUS, obj);
			}
			else{
				notifications.getJSONObject(MANAGED_SERVER_STATUS).put("IS_ENABLED", false);
			}
		}
		return isNotificationAvailable;
	}
	
}

/*
 * Shows an informational notification that offers a features check whenever the update manager
 * returns a service-pack version list for the server.home directory. The constructor seeds an
 * empty object under key "0", which each check replaces with the full notification or marks
 * disabled. No demo or server-role test is made.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PPMFeaturesNotifier extends ELANotifier {

	private static Logger logger = Logger.getLogger(PPMFeaturesNotifier.class.getName());
	
	private static final String FEATURES_AVAILABLE = "0";
	private static String notificationName = "FEATURES_NOTIFIER"; 
	
	public PPMFeaturesNotifier() {
		try {
			notifications.put(FEATURES_AVAILABLE, new JSONObject());
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in instantiating class: PPMFeaturesNotifier " + e.getMessage());
		}
	}
	
	@Override
	public Boolean isNotificationAvailable (Long userId) throws Exception {
		Boolean isNotificationAvailable = false;
		JSONObject obj = new JSONObject();
		// Exceptions from the update lookup or the map updates are logged at INFO rather than
		// thrown, so a failure is reported as no notification.
		try {
		if(isFeatureAvailable()){
			obj.put("ICON", NotificationConstants.Icon.NORMAL);
			obj.put("MESSAGE", "ela.notification_center.features_available");
			obj.put("ACTION_TEXT", "ela.notification_center.check_now");
			obj.put("ACTION", "checkFeatures");
			obj.put("NOTIFICATION_NAME", notificationName);
			obj.put("NOTIFICATION_ID", Integer.parseInt(FEATURES_AVAILABLE));
			obj.put("IS_DISMISSABLE", true);
			obj.put("IS_ENABLED", true);

			isNotificationAvailable = true;
			notifications.put(FEATURES_AVAILABLE, obj);
		}else {
			notifications.getJSONObject(FEATURES_AVAILABLE).put("IS_ENABLED", false);
		}
		}catch(Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return isNotificationAvailable;
	}
	
	private static boolean isFeatureAvailable(){
		// Only a null result means nothing is available.
		return UpdateManager.getAllServicePackVersions(System.getProperty("server.home")) != null;
	}

}

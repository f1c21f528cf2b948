/*
 * Raises a critical, dismissable alert when the server runs against MSSQL outside demo mode and
 * either bcp.exe or bcp.rll is missing from the bin folder under server.home. The constructor
 * seeds an empty object under key "0" in the inherited notifications map. Each check then either
 * replaces that object with a full alert and returns true, or only flips its IS_ENABLED flag to
 * false and returns false.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSQLDefaultFilesNotifier extends ELANotifier {

	private static Logger logger = Logger.getLogger(MSSQLDefaultFilesNotifier.class.getName());
	
	private static final String MSSQL_STATUS = "0";
	private static String notificationName = "MSSQL_FILES_NOTIFIER"; 
	
	public MSSQLDefaultFilesNotifier () {
		try {
			notifications.put(MSSQL_STATUS, new JSONObject());
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in instantiating class: MSSQLDefaultFilesNotifier " + e.getMessage());
		}
	}
	
	@Override
	public Boolean isNotificationAvailable (Long userId) throws Exception {
		
		Boolean isNotificationAvailable = false;
		JSONObject obj = new JSONObject();
		File file=new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"bcp.exe");
        File file1=new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"bcp.rll");
        // DBType falls back to "mysql", so the alert can fire only when the property is set to
        // exactly "mssql".
        String DBType= System.getProperty("DBType","mysql");

		if (!"true".equals(System.getProperty("demo")) && DBType.equals("mssql") && (!file.exists() || !file1.exists())) {
			obj.put("ICON", NotificationConstants.Icon.CRITICAL);
			obj.put("MESSAGE", "ela.notification_center.mssql_files_not_found");
			obj.put("ACTION_TEXT", "");
			obj.put("ACTION", "");
			obj.put("NOTIFICATION_NAME", notificationName);
			obj.put("NOTIFICATION_ID", Integer.parseInt(MSSQL_STATUS));
			obj.put("IS_DISMISSABLE", true);
			obj.put("IS_ENABLED", true);
			obj.put("IS_CRITICAL", true);
			
			isNotificationAvailable = true;
			notifications.put(MSSQL_STATUS, obj);
		} else {
			// Keeps the entry stored under "0" and only marks it disabled, so an earlier alert's
			// fields stay in place; this needs the constructor to have put an object there.
			notifications.getJSONObject(MSSQL_STATUS).put("IS_ENABLED", false);
		}
		return isNotificationAvailable;
	}
	
}

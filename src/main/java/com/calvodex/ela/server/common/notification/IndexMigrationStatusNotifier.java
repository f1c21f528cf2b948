/*
 * Shows normal-priority progress while LuceneToESManager reports an index migration running, on
 * servers that are neither demo nor admin. The entry under key "0" is rebuilt on each such call
 * from the completed and total index counts. Otherwise the entry seeded by the constructor is kept
 * but marked disabled, so the constructor must have stored key "0" before the first call.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.migration.LuceneToESManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IndexMigrationStatusNotifier extends ELANotifier{

	private static final String MIGRATION_RUNNING = "0";
	private static Logger logger = Logger.getLogger(IndexMigrationStatusNotifier.class.getName());
	private static String notificationName = "INDEX_MIGRATION_NOTIFIER";
	
	public IndexMigrationStatusNotifier() {
		try
		{
			notifications.put("0", new JSONObject());
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception in instantiating class: IndexMigrationStatusNotifier "+e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.ela.server.common.notification.util.ELANotifier#isNotificationAvailable(java.lang.Long)
	 */
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception 
	{
		Boolean isNotificationAvailable = false;
		JSONObject obj = new JSONObject();
		
		// The demo and admin properties suppress the notification only when they are exactly
		// "true"; any other value, including unset, allows it.
		if(!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer")) && LuceneToESManager.isMigrationRunning())
		{
			int completedIndices = LuceneToESManager.getCompletedIndices();
			int totalMigrationIndices = LuceneToESManager.getTotalIndices();
			// For example, 3 of 10 indices done gives "3/10", which is appended after " : " to the
			// translated text.
			String migrationStr = completedIndices + "/" + totalMigrationIndices;
			obj.put("ICON", NotificationConstants.Icon.NORMAL);
			obj.put("MESSAGE", ProductBundle.getInstance().getBundle().getString("ela.notification_center.index_migration_status")+(" : "+migrationStr));
			obj.put("ACTION_TEXT", "");
			obj.put("ACTION", "");
			obj.put("NOTIFICATION_NAME", notificationName);
			obj.put("NOTIFICATION_ID", Integer.parseInt(MIGRATION_RUNNING));
			obj.put("IS_DISMISSABLE", true);
			obj.put("IS_ENABLED", true);
			isNotificationAvailable = true;
			notifications.put("0", obj);
		}
		else
		{
			// Only IS_ENABLED changes, so the last message and counts stay in the disabled entry.
			notifications.getJSONObject("0").put("IS_ENABLED", false);
		}
		return isNotificationAvailable;
	}
	
}

/*
 * Builds a critical, non-dismissable notification listing the nodes returned by
 * ESDiskWatermarkMonitor.getProductFloodedNodes and stores it under key "0" of the inherited
 * notifications store. The constructor seeds that key with an empty object.
 * isNotificationAvailable overwrites the key only when the node list is non-empty and the server
 * is neither a demo nor an admin server.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;

import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ESNodeDiskStatusNotifier extends ELANotifier {

	private static String notificationName = "DISK_STATUS_NOTIFIER";
	private static final Logger LOGGER = Logger.getLogger(ESNodeDiskStatusNotifier.class.getName());
	
	public ESNodeDiskStatusNotifier() {
		try {
			notifications.put("0", new JSONObject());
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in instantiating class: ESNodeDiskStatusNotifier "+e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.ela.server.common.notification.util.ELANotifier#isNotificationAvailable(java.lang.Long)
	 */
	@Override
	public Boolean isNotificationAvailable(Long userId)  throws Exception {
		boolean isNotificationAvailable = false;
		try 
		{
			// The returned flag depends only on whether any node is listed. It stays true on demo
			// or admin servers, where no entry is written.
			List<String> floodedNodes = ESDiskWatermarkMonitor.getProductFloodedNodes();
			isNotificationAvailable = floodedNodes.size() > 0 ? true : false;
			// The bundle is picked from the user's own locale, so each caller gets the message in
			// their language.
			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
			if(!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer"))) 
			{
				if(isNotificationAvailable) {
					JSONObject obj = new JSONObject();
					obj.put("ICON", NotificationConstants.Icon.CRITICAL);
					// The list is passed as MessageFormat's single argument, so {0} is filled with
					// List.toString(), for example [node-a, node-b].
					obj.put("MESSAGE", MessageFormat.format(rb.getString("ela.notification_center.nodediskstatus"), floodedNodes));
					obj.put("NOTIFICATION_NAME", notificationName);
					obj.put("NOTIFICATION_ID", 0);
					obj.put("IS_ENABLED", true);
					obj.put("IS_DISMISSABLE", false);
					notifications.put("0", obj);
				}
			}
		} 
		
		catch (Exception e) 
		{
			// Any failure, including the bundle lookup or the formatting, is logged, and the
			// method returns whatever the flag held when the failure occurred.
			LOGGER.log(Level.INFO, "Exception while setting ES Node Disk Status Notification", e);
		}
		return isNotificationAvailable;
	}
}

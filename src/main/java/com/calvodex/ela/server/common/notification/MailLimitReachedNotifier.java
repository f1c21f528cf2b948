/*
 * Reports a critical, dismissable alert once the daily email limit is reached, and pushes or
 * withdraws that alert through a shared instance. The constructor seeds an empty object under the
 * key MAIL_LIMIT_NOTIFICATION, which isNotificationAvailable later overwrites with a built alert
 * or marks disabled. The alert's NOTIFICATION_ID comes from the separate "0" constant, parsed to
 * 0. sendPushNotification runs the check for user 1 and then either sends the resulting
 * notification or removes it by name.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.nf.NotifierUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.pushnotification.PushNotificationUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailLimitReachedNotifier extends ELANotifier {

	private static Logger logger = Logger.getLogger(MailLimitReachedNotifier.class.getName());

	private static final String MAIL_LIMIT_REACHED_ID = "0";
	private static final String MAIL_LIMIT_REACHED = "MAIL_LIMIT_NOTIFICATION";
	private static String notificationName = "MAIL_LIMIT_REACHED";
	private static MailLimitReachedNotifier instance=null;

	public MailLimitReachedNotifier() {
		try {
			notifications.put(MAIL_LIMIT_REACHED, new JSONObject());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in instantiating class: MailLimitReached " + e.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		Boolean isNotificationAvailable = false;

		// Demo mode and the admin server never show this alert: the stored entry is disabled and
		// false is returned before the email limit is consulted.
		if(CommonUtil.isDemo() || ServerDetailsBean.getInstance().isAdminServer()){
			notifications.getJSONObject(MAIL_LIMIT_REACHED).put("IS_ENABLED", false);
			return isNotificationAvailable;
		}
		if (NotifierUtil.getInstance().isDailyEmailLimitReached()) {
			JSONObject obj = new JSONObject();
			obj.put("ICON", NotificationConstants.Icon.CRITICAL);
			// Only MESSAGE is resolved through the resource bundle here; ACTION_TEXT is stored as
			// the raw bundle key.
			obj.put("MESSAGE", ProductBundle.getInstance().getBundle().getString("ela.notification_center.mail_limit_reached"));
			obj.put("ACTION_TEXT", "ela.notification_center.check_now");
			obj.put("ACTION", "mailLimitReached");
			obj.put("NOTIFICATION_NAME",notificationName );
			obj.put("NOTIFICATION_ID", Integer.parseInt(MAIL_LIMIT_REACHED_ID));
			obj.put("IS_DISMISSABLE", true);
			obj.put("IS_ENABLED",true);

			isNotificationAvailable = true;
			notifications.put(MAIL_LIMIT_REACHED, obj);
		} else {
			notifications.getJSONObject(MAIL_LIMIT_REACHED).put("IS_ENABLED", false);
		}
		return isNotificationAvailable;
	}
	
	public boolean sendPushNotification(){
		try {
			// Any exception from the check, the lookup or the push call is caught below and
			// printed, so callers never see it.
			if(isNotificationAvailable(1L)){	
				PushNotificationUtil.sendNotification(getNotification(1L));
			}
			else{
				PushNotificationUtil.removeNotification(notificationName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

			return false;
	}
	/**
	 * Creates the instance on the first call and returns the stored one on later calls.
	 */
	public static MailLimitReachedNotifier getInstance() {
		if (instance == null) {
			instance = new MailLimitReachedNotifier();
		}
		return instance;
	}
	
}

/*
 * Tells the user that a newer product build is available by comparing the latest build recorded in
 * ServerDetailsBean with the running build number. Both values are parsed as integers. A strictly
 * greater latest build stores a normal, dismissable entry under key "0" with a redirectToWebsite
 * action; otherwise key "0" is replaced by a disabled entry.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Logger;

import org.elasticsearch.common.Strings;
import org.json.JSONObject;

public class LatestBuildNotifier extends ELANotifier{

	private static final String NEW_BUILD_RELEASED = "0";

	private static Logger logger = Logger.getLogger(LatestBuildNotifier.class.getName());
	
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		
		Boolean isNotificationAvailable = false;
		String latestBuildVersion;
		String currentBuild;
		try
		{
			latestBuildVersion = ServerDetailsBean.getInstance().getLatestBuild();
			currentBuild = CommonUtil.getBuildNumber();
			ProductBundle i18n = ProductBundle.getInstance();	
			// For example, latest "7200" against current "7150" qualifies, but equal numbers do
			// not. A null or empty latest build skips parsing and disables the entry.
			if(!Strings.isNullOrEmpty(latestBuildVersion) && Integer.parseInt(latestBuildVersion) > Integer.parseInt(currentBuild))
			{
				JSONObject obj = new JSONObject();
				// The message reads: first text, latest build, second text, current build, then a
				// period.
				String notificationMessage = i18n.getString("ela.notification_center.update_check_1")+" "+latestBuildVersion+" "+i18n.getString("ela.notification_center.update_check_2")+" "+currentBuild+".";
				obj.put("ICON", NotificationConstants.Icon.NORMAL);
				obj.put("MESSAGE", notificationMessage);
				obj.put("ACTION_TEXT", i18n.getString("MSGTEXT"));
				obj.put("ACTION", "redirectToWebsite");
				obj.put("NOTIFICATION_NAME", "NEW_BUILD_RELEASED");
				obj.put("NOTIFICATION_ID", Integer.parseInt(NEW_BUILD_RELEASED));
				obj.put("IS_DISMISSABLE", true);
				obj.put("IS_ENABLED", true);
				isNotificationAvailable = true;
				notifications.put("0", obj);
			}
			else
			{
				notifications.put("0", new JSONObject().put("IS_ENABLED", false));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return isNotificationAvailable;
	}
}

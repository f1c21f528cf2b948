/*
 * Outside the admin server and demo mode, counts the entries whose names start with mapDb_ in the
 * bundled-files directory. When that count minus one meets the configured corrupted-file limit, it
 * stores a warning under key "0" and returns true.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.ThreatConstants;

import java.io.File;

import org.json.JSONObject;

public class MapDBCorruptionNotifier extends ELANotifier {
	
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		if (ServerDetailsBean.getInstance().isAdminServer() || CommonUtil.isDemo()) {
			return false;
		}

		JSONObject obj = new JSONObject();
		obj.put("NOTIFICATION_NAME", "CORRUPTED_MAPDB_NOTIFIER");
		obj.put("NOTIFICATION_ID", 0);
		obj.put("IS_DISMISSABLE", true);
		obj.put("IS_ENABLED", true);

		File mapDBRootDir = new File(ThreatConstants.PATH_FOR_BUNDLED_FILES);
		// listFiles returns null when the directory does not exist or cannot be read, and the
		// check then simply returns false.
		File[] corruptedMapDBFiles = mapDBRootDir.listFiles(fileName -> fileName.getName().startsWith("mapDb_"));
		if (null != corruptedMapDBFiles) {
			// One matching entry is left out of the count; for example, 4 mapDb_ entries with a
			// limit of 3 give 3 and raise the warning.
			int corruptedMapDBCount = corruptedMapDBFiles.length - 1;
			if (corruptedMapDBCount >= ThreatConfigInfo.getCorruptedMapDBFilesLimit()) {
				obj.put("ICON", NotificationConstants.Icon.WARNING);
				obj.put("MESSAGE", "ela.notification_center.corrupted_mapdb_limit_reached");
				obj.put("ACTION_TEXT", "");
				obj.put("ACTION", "");

				notifications.put("0", obj);
				return true;
			}
		}
		// A false result leaves any earlier warning stored in notifications untouched.
		return false;
	}
}

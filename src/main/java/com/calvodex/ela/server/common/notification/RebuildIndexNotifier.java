/*
 * Reports index-rebuild progress as loaded versus total ESLoader records, outside demo mode and
 * the admin server. getLoadedCount counts rows with load status 2. getTotalCount counts rows that
 * are not failed or queued, and can swap in the in-memory rebuild count while a rebuild is active.
 * When the two counts differ, an informational entry is stored under "0" and true is returned.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.tools.RebuildIndexUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import org.json.JSONObject;

public class RebuildIndexNotifier extends ELANotifier {
	private static final String REBUILD_INDEX_NOTIFIER = "0";
	private static String notificationName = "REBUILD_INDEX_NOTIFIER";
	
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		JSONObject obj = new JSONObject();
		
		// Both counts are queried again when the message is built, so the figures shown may differ
		// from those compared here; an equal result leaves any earlier entry stored.
		if("true".equals(System.getProperty("demo")) || "true".equals(System.getProperty("isAdminServer")) || getLoadedCount() == getTotalCount()) {
			return false;
		}
		
		obj.put("ICON", NotificationConstants.Icon.NORMAL);
		obj.put("MESSAGE", ProductBundle.getInstance().getString("ela.notifier_center.rebuild_index")  + " " + getLoadedCount() + "/" + getTotalCount() + ".");
		obj.put("IS_ENABLED",true);
		obj.put("IS_DISMISSABLE",true);
		obj.put("NOTIFICATION_NAME",notificationName );
		obj.put("NOTIFICATION_ID", Integer.parseInt(REBUILD_INDEX_NOTIFIER));
		
		notifications.put(REBUILD_INDEX_NOTIFIER, obj);
		return true;
	}
	
	public int getTotalCount() {
		long[] fileStatusForWhichLoadIsSkipped ={ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED, ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE};
		Criteria totalCriteria = new Criteria(Column.getColumn("ESLoader", "LOAD_STATUS"), fileStatusForWhichLoadIsSkipped, QueryConstants.NOT_IN);
				
		int totalCount = DBUtil.getCountInt("ESLoader", totalCriteria);
		
		// load status 1: currently loading
		Criteria loadingCriteria = new Criteria(Column.getColumn("ESLoader","LOAD_STATUS"),  Integer.valueOf(1), QueryConstants.EQUAL);
		int loadingCount = DBUtil.getCountInt("ESLoader", loadingCriteria);
		
		// && binds tighter than ||, so the memory count is used when the rebuild is not stopped
		// and either a row is loading or all counted rows are loaded but the memory figure
		// differs. Example: total 50, loaded 50, none loading and memory 80 give 80.
		if (totalCount > 0 && RebuildIndexUtil.getRebuildCountInMemory() > 0 && !Container.isArchiveRebuildStopped() && (loadingCount != 0 || totalCount == getLoadedCount() && totalCount != RebuildIndexUtil.getRebuildCountInMemory())) {
			totalCount = RebuildIndexUtil.getRebuildCountInMemory();
		}
			
		// A -1 can only come from the database count, since the memory count replaces it only when
		// positive; it is reported as 0.
		if (totalCount == -1) {
			totalCount = 0;
		}
		return totalCount;
	}
	
	public int getLoadedCount() {
		// load status 2: loaded
		Criteria loadedCriteria = new Criteria(Column.getColumn("ESLoader","LOAD_STATUS"),  Integer.valueOf(2), QueryConstants.EQUAL);
		int loadedCount = DBUtil.getCountInt("ESLoader", loadedCriteria);
		return loadedCount;
	}
}

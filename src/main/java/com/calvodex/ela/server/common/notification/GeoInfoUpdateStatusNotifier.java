/*
 * Turns the stored geo-info database check status into a critical notification. checkStatus reads
 * the GEOINFO row of the GeoInfoDetails table. For a status at or above the
 * LOCAL_DB_AND_BACKUP_CORRUPTED value it also caches the row's last successful update in the
 * static lastUpdate. isNotificationAvailable then shows a corrupted-store message for exactly that
 * value, or an update-failed message for higher values. In all other cases, and on demo or admin
 * servers, key "0" is replaced by a disabled entry.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.common.schedule.application.webserver.GeoInfoUpdater;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GeoInfoUpdateStatusNotifier extends ELANotifier {

	private static final String UPDATE_NOTIFICATION_NAME = "GEO_INFO_UPDATE_STATUS_NOTIFIER";
	private static final int UPDATE_FAILED_ID = 0;
	/**
	 * Shared by every instance and rewritten only when checkStatus sees a status at or above the
	 * threshold, so it can still hold a value from an earlier call.
	 */
	private static String lastUpdate = null;

	/* (non-Javadoc)
	 * @see com.calvodex.ela.server.common.notification.util.ELANotifier#isNotificationAvailable(java.lang.Long)
	 */
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		JSONObject obj = new JSONObject();
		// The status is read before the demo and admin checks, so lastUpdate is refreshed on every
		// call even when no notification is built.
		long status = checkStatus();
		if (!CommonUtil.isDemo() && !ServerDetailsBean.getInstance().isAdminServer()
				&& status >= GeoInfoUpdater.GeoInfoUpdateStatus.LOCAL_DB_AND_BACKUP_CORRUPTED.getValue() ) {
			obj.put("ICON", NotificationConstants.Icon.CRITICAL);
			if (status == GeoInfoUpdater.GeoInfoUpdateStatus.LOCAL_DB_AND_BACKUP_CORRUPTED.getValue()) {
				obj.put("MESSAGE", ProductBundle.getInstance().getString("ela.notification_center.geo_info_datastore_corrupted"));
				obj.put("ACTION", "geoInfoDataStoreCorruptedTroubleShooting");
			} else {
				// The update-failed text is joined directly to the last update value. When
				// lastUpdate is null or empty, the "never" text is used instead.
				obj.put("MESSAGE", ProductBundle.getInstance().getString("ela.notification_center.geo_info_update_failed")
						+ (lastUpdate != null && !lastUpdate.equals("")? lastUpdate : ProductBundle.getInstance().getString("ela.notification_center.geo_info_update_never")));
				obj.put("ACTION", "geoInfoDataStoreUpdateFailureTroubleShooting");
			}
			obj.put("ACTION_TEXT", ProductBundle.getInstance().getString("ela.notification_center.geo_info_update_know_more"));
			obj.put("NOTIFICATION_NAME", UPDATE_NOTIFICATION_NAME);
			obj.put("NOTIFICATION_ID", UPDATE_FAILED_ID);
			obj.put("IS_DISMISSABLE", true);
			obj.put("IS_ENABLED", true);
			notifications.put("0", obj);
			return true;
		} else {
			// A fresh object holding only IS_ENABLED false replaces any earlier entry.
			notifications.put("0", new JSONObject().put("IS_ENABLED", false));
			return false;
		}
	}
	
	/**
	 * Method definition to get the geo info DB status for notification.
	 */
	private long checkStatus() {
		Logger LOGGER = Logger.getLogger(GeoInfoUpdateStatusNotifier.class.getName());
		// Stays -1 when no matching row exists or the query throws DataAccessException.
		long status = -1;
		Criteria criteria = new Criteria(Column.getColumn("GeoInfoDetails", "NAME"), "GEOINFO", 0);
		try {
			DataObject dataObject = PersistenceDBUtil.getPersistence().get("GeoInfoDetails", criteria);
			Iterator<?> iterator = dataObject.getRows("GeoInfoDetails");
			// Only the first row is examined, because both branches return from inside the loop.
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				status = (Long) row.get("LAST_CHECK_STATUS");
				// Below the threshold lastUpdate is left untouched, since no message built from
				// this status uses it.
				if(status < GeoInfoUpdater.GeoInfoUpdateStatus.LOCAL_DB_AND_BACKUP_CORRUPTED.getValue()) {
					return status;
				}
				Object obj = row.get("LAST_SUCCESSFUL_UPDATE");
				lastUpdate = (String)obj;
				return status;
			}
		} catch (DataAccessException e) {
			LOGGER.info("Failed to get update status for Geo Info Update Status Notifier. " + e.toString());
		}
		return status;
	}
}

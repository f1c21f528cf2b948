/*
 * Shows a non-dismissable progress message while archived log files are being unarchived, and
 * pushes or withdraws it as a status message. The class implements the notification interfaces
 * directly and keeps its own static notifications object, which all instances share.
 * isNotificationAvailable either writes a full status entry under key "0" or marks the existing
 * entry disabled. getNotification returns only enabled entries, and sendPushNotification chooses
 * between sending and removing based on the availability result.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.pushnotification.PushNotificationUtil;
import com.zoho.za.dae.notification.UnArchiveStatusNotifier;
import com.zoho.za.dae.schedule.PreArchiveHandler;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnarchiveStatusNotifier implements NotificationInterface, NotificationConstants, UnArchiveStatusNotifier{

	private static final String UNARCHIVE_STATUS = "0";
	/**
	 * This is static, so every instance reads and writes the same entry.
	 */
	private static JSONObject notifications = new JSONObject();
	private static Logger logger = Logger.getLogger(UnarchiveStatusNotifier.class.getName());
	private static String notificationName = "UNARCHIVE_STATUS_NOTIFIER";
	
	public UnarchiveStatusNotifier(){
		try{
			// Each construction replaces the shared entry under "0" with an empty object, which
			// wipes any status built earlier. The seeded key is also required by the getJSONObject
			// call in the disable path.
			notifications.put(UNARCHIVE_STATUS,new JSONObject());
		} catch(Exception e){
			logger.log(Level.INFO,"Exception in instantiating class: UnarchiveNotifier ",e);
		}
	}

	public Boolean isNotificationAvailable(Long userId) throws Exception{
		Boolean isNotificationAvailable = false;
		if(!(CommonUtil.isDemo()) && !(ServerDetailsBean.getInstance().isAdminServer())){
		JSONObject unarchiveStatus = PreArchiveHandler.getUnarchiveStatus();
        // optInt yields 0 for a missing count, so a status object without counts gives 0 > 0 and
        // no notification.
        int totalFilesCount = unarchiveStatus.optInt("TOTAL_FILES_COUNT");
        int completedFilesCount = unarchiveStatus.optInt("COMPLETED_FILES_COUNT");

        // Both conditions must hold: some files must remain, and the archive must be locked.
        if(totalFilesCount > completedFilesCount && unarchiveStatus.optBoolean("IS_ARCHIVE_LOCKED")){
			JSONObject obj=new JSONObject();
        	// For example, 4 completed out of 10 total produces the count "4/10".
        	String count = completedFilesCount + "/" + totalFilesCount;
			obj.put("ICON",NotificationConstants.Icon.NORMAL);
            Locale locale = ResourceBundleMgr.getInstance().getUserLocale(userId);
            // The message comes from the bundle for the user's locale, and its "%logtype%"
            // placeholder is replaced with the index name of the log type currently being
            // unarchived.
            String statusMessage = ProductBundle.getInstance().getBundle(locale).getString("ela.unarchive.notifiation_status");
            String logType = DAEUtils.getIndexType(PreArchiveHandler.getUnarchiveRunningForType()).getIndexName();
            statusMessage = statusMessage.replace("%logtype%", logType);
            // The count is appended after a colon, for example "<message> : 4/10".
            obj.put("MESSAGE", statusMessage + " : "+count);
			obj.put("ACTION_TEXT","");
			obj.put("ACTION","");
			obj.put("NOTIFICATION_NAME",notificationName);
			obj.put("NOTIFICATION_ID", Integer.parseInt(UNARCHIVE_STATUS));
			// The status-message flags and COMPONENT_ID "CUSTOM_FORM_STATUS" tie this entry to the
			// component that removeNotification later targets.
			obj.put("IS_DISMISSABLE", false);
			obj.put("IS_ENABLED", true);
			obj.put("IS_STATUS_MESSAGE",true);
			obj.put("AUTOCLOSE", false);
			obj.put("TYPE","info");
			obj.put("CLASS_NAME", "fw-zi-1003");
			obj.put("CUSTOM_IMAGE_CLASS", "icon-loading-sm");
			obj.put("COMPONENT_ID", "CUSTOM_FORM_STATUS");
			obj.put("SIZE", "sm");
			isNotificationAvailable = true;
			notifications.put(UNARCHIVE_STATUS,obj);
        } 
		}
        // This path covers demo, admin and no-progress cases. It keeps the old fields but disables
        // the entry and still marks it as a status message.
        if(!isNotificationAvailable){
        	notifications.getJSONObject(UNARCHIVE_STATUS).put("IS_ENABLED", false)
        	.put("IS_STATUS_MESSAGE",true);
        }

        return isNotificationAvailable;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception{
		JSONArray arr = new JSONArray();
		Iterator itr = notifications.keys();
		while(itr.hasNext()){
			JSONObject obj = notifications.getJSONObject((String) itr.next());
			if(obj.optBoolean("IS_ENABLED")){
				arr.put(obj);
			}
		}
		return arr;
	}

	@Override
	public Boolean setNotification(JSONObject jsonObject) throws Exception{
		return null;
	}

	@Override
	public JSONObject notificationAction(JSONObject jsonObject) throws Exception{
		return null;
	}
	
	@Override
    public boolean sendPushNotification () {
        boolean status = false;
        try {
            if (isNotificationAvailable(null)) {
                status = PushNotificationUtil.sendNotification(getNotification(null));
            } else {
                // Removal targets the same notification name and the same "CUSTOM_FORM_STATUS"
                // component id that the status entry sets.
                status = PushNotificationUtil.removeNotification(notificationName,Boolean.TRUE,"CUSTOM_FORM_STATUS");
            }
        } catch(Exception e) {
            logger.log(Level.WARNING, "Error occurred while sending push notification", e );
        }
        return status;
    }

}

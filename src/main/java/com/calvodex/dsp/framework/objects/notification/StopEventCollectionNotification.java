/*
 * A notification whose refresh runs a CheckServerDiskSpaceTask instead of building its own result.
 * Its detailed result is marked as server detail, and its mail formatter returns null, so it adds
 * no mail text.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.calvodex.fileauditplus.modules.scheduled_task.CheckServerDiskSpaceTask;

import org.json.JSONObject;

public class StopEventCollectionNotification extends Notification {

    public StopEventCollectionNotification(Long notificationID) throws Exception {
        super(notificationID);
    }

    @Override
    public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
        return null;
    }

    @Override
    public JSONObject getNotificationResult() throws Exception {
        return super.getNotificationResult();
    }

    @Override
    public Boolean refreshNotificationResult() throws Exception {
        // A new task is created on each refresh and run with a null argument; success is reported
        // once executeTask returns without throwing.
        CheckServerDiskSpaceTask task = new CheckServerDiskSpaceTask();
        task.executeTask(null);
        return Boolean.TRUE;
    }

    @Override
    public JSONObject getNotificationDetailedResult() throws Exception {
        JSONObject resultObj = super.getNotificationDetailedResult();
        resultObj.put("isServerDetail", Boolean.TRUE);
        return resultObj;
    }
}

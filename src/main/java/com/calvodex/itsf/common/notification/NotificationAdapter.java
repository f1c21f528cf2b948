/*
 * Product-specific hooks for notifications: listing roles and users, contact suggestions, schedule
 * parameters, alerts on failed notifications, extra query criteria, send permission checks, and
 * work after a save or update.
 */
package com.calvodex.itsf.common.notification;

import com.adventnet.ds.query.SelectQuery;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NotificationAdapter
{
    List<String> getAllRoles() throws Exception;

    JSONObject getAllUsers(List<String> roles) throws Exception;

    JSONArray getContactSuggestion(String type) throws Exception;

    JSONObject getScheduleParam(String scheduledReportId, String type) throws Exception;

    void processFailedNotificationAlert(String severity,Notification notification,Exception ex) throws Exception;

    //adds product specific criteria to the given selectQuery
    void addCustomCriteria(SelectQuery selectQuery);

    /**
     * Takes notification parameters as JSON and returns whether sending may go ahead.
     */
    Boolean isAllowedToSendNotification(JSONObject notificationParams) throws Exception;

    void handleSavePostProcess();
    void handleUpdatePostProcess();
}

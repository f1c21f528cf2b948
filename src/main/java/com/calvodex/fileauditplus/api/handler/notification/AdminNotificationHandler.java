/*
 * Handles admin notification requests: reading the notifications shown on the admin page, saving a
 * notification entered by an admin, and refreshing the disk-space and default-password
 * notifications. All of the work is delegated to NotificationManager. Saving also records success
 * or failure in internal auditing, and the two refresh calls answer true or false. One instance is
 * shared through getInstance.
 */
package com.calvodex.fileauditplus.api.handler.notification;

import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AdminNotificationHandler {
    /**
     * Uses the named logger "NotificationLogger", the same name ProductNotificationHandler uses,
     * so both write to one log.
     */
    private static Logger logger = Logger.getLogger("NotificationLogger");
    private static volatile AdminNotificationHandler instance = null;

    /**
     * Double-checked lazy creation; the volatile field makes the unlocked read see a complete
     * object.
     */
    public static AdminNotificationHandler getInstance() {
        if (instance == null) {
            synchronized (AdminNotificationHandler.class) {
                if (instance == null) {
                    instance = new AdminNotificationHandler();
                }
            }
        }
        return instance;
    }

    //get notification in admin page
    public void getAdminNotifications(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // On failure the error is logged and printed, but no response body is written by this
        // method.
        try {
            JsonResponse.getInstance().sendResponse(response, NotificationManager.getInstance().getNotificationForAdminpage().toString());

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting the notification data from DB ->{0}", ex);
            ex.printStackTrace();
        }
    }

    //save the notification entered by admin
    public void saveAdminNotifications(HttpServletRequest request, HttpServletResponse response){
        try {
            // Unlike the exclude handler, DATA_OBJECT is parsed inside the try, so malformed input
            // takes the failure path: a "false" reply and a critical audit entry.
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            JsonResponse.getInstance().sendResponse(response, NotificationManager.getInstance().saveNotificationForAdminpage(jsonData).toString());
            // The success audit is written only after the save result has been sent to the client.
            InternalAuditing.getInstance().updateInternalAuditing(
                    AuditingModuleConstants.ADMIN_MODULE,
                    InternalAuditing.SEVERITY_ATTENTION,
                    TechnicianActionsConstants.UPDATE,
                    "fap.Admin.notification_update",
                    null,
                    null,
                    null,
                    null,
                    "DATASECURITY PLUS",
                    request
                    );
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while saving the notification data to DB ->{0}", ex);
            JsonResponse.getInstance().sendResponse(response, Boolean.FALSE.toString());
            // A failed save is audited as critical with UPDATE_FAIL, where a successful one is
            // audited as attention with UPDATE.
            InternalAuditing.getInstance().updateInternalAuditing(
                    AuditingModuleConstants.ADMIN_MODULE,
                    InternalAuditing.SEVERITY_CRITICAL,
                    TechnicianActionsConstants.UPDATE_FAIL,
                    "fap.Admin.notification_update_fail",
                    null,
                    null,
                    null,
                    null,
                    "DATASECURITY PLUS",
                    request
                    );
        }
    }

    public void isDiskSpaceAlertNeeded(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // A "true" reply means only that the refresh returned without throwing, not that a
            // disk-space alert is currently needed.
            NotificationManager.getInstance().refreshNotification(NotificationManager.DISK_SPACE_NOTIFICATION_ID);
            JsonResponse.getInstance().sendResponse(response, Boolean.TRUE.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            JsonResponse.getInstance().sendResponse(response, Boolean.FALSE.toString());
        }
    }

    //Default admin password notification
    public void isDefaultPassChanged(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // As with the disk-space check, "true" reports only that refreshing the default admin
            // password notification did not throw.
            NotificationManager.getInstance().refreshNotification(NotificationManager.DEFAULT_ADMIN_PASSWORD_CHANGED) ;
            JsonResponse.getInstance().sendResponse(response, Boolean.TRUE.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            JsonResponse.getInstance().sendResponse(response, Boolean.FALSE.toString());
        }
    }
}

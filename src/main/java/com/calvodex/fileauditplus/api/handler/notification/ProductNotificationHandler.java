/*
 * Serves the notification panel for the logged-in user: the full list, one notification's details
 * with an optional refresh first, and the unread count. Each method delegates to
 * NotificationManager and sends the result's string form as the response. Any exception is logged
 * and printed, and nothing is sent.
 */
package com.calvodex.fileauditplus.api.handler.notification;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.fap.api.JsonResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductNotificationHandler {

    private static Logger logger = Logger.getLogger("NotificationLogger");
    private static volatile ProductNotificationHandler handler = null;

    /**
     * Lazily builds the shared handler, with a second null check under the class lock so that
     * concurrent first calls create only one.
     */
    public static ProductNotificationHandler getInstance() {
        if (handler == null) {
            synchronized (ProductNotificationHandler.class) {
                if (handler == null) {
                    handler = new ProductNotificationHandler();
                }
            }
        }
        return handler;
    }

    public void getAllNotifications(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The argument passed to ShowAllNotification is the fixed value 1L, regardless of the
            // request.
            JsonResponse.getInstance().sendResponse(response, NotificationManager.getInstance().ShowAllNotification(1L).toString());
  
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting the Fap notification data from DB ->{0}", ex);
            ex.printStackTrace();
        }
    }

    public void getNotificationDetail(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            // Both id and refresh are required. A missing key or a wrong type throws a
            // JSONException, which is logged, and no response is sent.
            Long id = jsonData.getLong("id");
            Boolean isRefresh = jsonData.getBoolean("refresh");
            Long userID = AuthUtil.getUserCredential().getUserId();
            // The refresh runs before the detail is read, so the returned detail reflects the
            // refreshed notification.
            if(isRefresh){
                NotificationManager.getInstance().refreshNotification(id);
            }
            JsonResponse.getInstance().sendResponse(response, NotificationManager.getInstance().getNotificationDetailedResult(id,userID).toString());
           

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting the Fap notification data from DB ->{0}", ex);
            ex.printStackTrace();
        }
    }

    public void countUnreadNotification(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The unread count is per user, taken from the current session's credentials rather
            // than from the request body.
            Long userID = AuthUtil.getUserCredential().getUserId();
            JsonResponse.getInstance().sendResponse(response, NotificationManager.getInstance().getUnreadAlertCount(userID).toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting the Fap notification count from DB ->{0}", ex);
            ex.printStackTrace();
        }
    }
}

/*
 * Servlet-side entry point that sends the end-of-life notification as JSON, giving the real
 * content only on the first call in an HTTP session. The content comes from
 * EOLNotificationHandler.getEOLNotification, and the JSON is written straight to the response
 * through CommonUtil.setResponseJSON. A per-session attribute records that the notification was
 * already shown. The instance is a lazily created singleton.
 */
package com.calvodex.ela.server.common.notification.eolnotification;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class EOLNotificationAPI extends HttpServlet {

    private static Logger logger = Logger.getLogger(EOLNotificationAPI.class.getName());
    /**
     * Volatile is what makes the double-checked locking in getInstance work: other threads see
     * either null or a fully built instance.
     */
    private static volatile EOLNotificationAPI instance = null;

    public static EOLNotificationAPI getInstance() {
        if (instance == null) {
            synchronized (EOLNotificationAPI.class) {
                if (instance == null) {
                    instance = new EOLNotificationAPI();
                }
            }
        }
        return instance;
    }

    /**
     * The answer goes only into the response. Exceptions are logged and leave the response
     * unwritten.
     */
    public String getEOLNotification(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject();
            HttpSession session = request.getSession();
            // The flag is set before the handler runs. If the handler throws, later requests in
            // the same session still get IS_NOTIFICATION_AVAILABLE false.
            if (session.getAttribute("showEOLNotification") == null) {
                session.setAttribute("showEOLNotification", "true");
                params = EOLNotificationHandler.getEOLNotification();
            } else {
                params.put("IS_NOTIFICATION_AVAILABLE", false);
            }
            CommonUtil.setResponseJSON(response, params.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        // Always null.
        return null;
    }
}

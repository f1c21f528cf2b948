/*
 * Builds and mails the admin notification summaries. The no-argument sendMail walks a fixed list
 * of notification ids, loads each one through NotificationManager, and keeps the mail text of
 * those that are enabled, mail-enabled and have a positive count. It then passes the joined text
 * to the three-argument sendMail, which looks up the admin addresses and hands a detail map to
 * SendMailAPI. sendEventCollectionStopMail takes the same path with localized strings, and all
 * callers share one instance.
 */
package com.calvodex.dsp.framework.component.notification;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.objects.notification.Notification;
import com.calvodex.dsp.framework.utils.MailServerUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mails the admin notifications to the administrators' addresses.
 */
public class NotificationMailManager {

    private static final Logger LOGGER = Logger.getLogger("NotificationLogger");
    private static final NotificationMailManager INSTANCE = new NotificationMailManager();

    private NotificationMailManager() {
    }

    public static NotificationMailManager getInstance() {
        return INSTANCE;
    }

    /**
     * Mails one summary of the enabled notifications whose mail is enabled and that found
     * something. Nothing is sent when none did or no admin address is configured.
     */
    public boolean sendMail() throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        StringBuilder message = new StringBuilder();
        // Ids are visited in this order, so the mail's sections follow it. A notification
        // configured under any other id is never mailed here.
        for (Long id : new Long[] {NotificationManager.AGENT_RUNNING_NOTIFICATION_ID, NotificationManager.AGENT_INSTALLED_NOTIFICATION_ID,
                NotificationManager.OUTDATED_AGENT_NOTIFICATION_ID, NotificationManager.AGENT_HTTP_NOTIFICATION_ID,
                NotificationManager.AGENT_DISABLED_NOTIFICATION_ID, NotificationManager.AGENT_ADD_REMOVE_NOTIFICATION_ID,
                NotificationManager.DEFAULT_ADMIN_PASSWORD_NOTIFICATION_ID, NotificationManager.DEFAULT_ADMIN_PASSWORD_CHANGED,
                NotificationManager.DISK_SPACE_NOTIFICATION_ID, NotificationManager.STOP_EVENT_COLLECTION_NOTIFICATION_ID}) {
            // A notification that fails to load or format is logged at FINE and left out, so one
            // broken row does not stop the rest of the summary.
            try {
                Notification notification = NotificationManager.getInstance().getNotificationObject(id);
                // Boolean.TRUE.equals counts a null flag as false, and a null count is skipped
                // before it is unboxed.
                if (Boolean.TRUE.equals(notification.getIsEnabled()) && Boolean.TRUE.equals(notification.getIsMailEnabled())
                        && notification.getCount() != null && notification.getCount() > 0) {
                    message.append(notification.getNotificationForMailFormat(Boolean.TRUE));
                }
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "Notification " + id + " left out of the mail", ex);
            }
        }
        // An empty builder means no notification qualified; false is returned before any address
        // lookup.
        if (message.length() == 0) {
            return false;
        }
        // The empty suffix adds nothing to the summary text.
        return sendMail(message.toString(), rb.getString("fap.alert.notification.mail.subject"), "");
    }

    /** Mails the message, followed by the suffix, to the admin addresses; false when none is configured. */
    public boolean sendMail(String message, String subject, String suffix) throws Exception {
        String toAddress = MailServerUtil.getAdminEmailAddress();
        if (toAddress == null || toAddress.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "No admin mail address; mail \"{0}\" not sent", subject);
            return false;
        }
        HashMap mailDetails = new HashMap();
        // The stored value is split on commas only, so "a@x,b@y" gives two recipients and any
        // spaces around them are kept.
        mailDetails.put("toAddress", toAddress.split(","));
        mailDetails.put("subject", subject);
        // A null suffix adds nothing; otherwise it is joined straight onto the message with no
        // separator.
        mailDetails.put("message", suffix == null ? message : message + suffix);
        return SendMailAPI.getInstance().sendMail(mailDetails);
    }

    /** Tells the administrators that event collection has stopped. */
    public boolean sendEventCollectionStopMail() throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        return sendMail(rb.getString("fap.admin.mail.event_collection_message"), rb.getString("fap.admin.mail.event_collection_subject"),
                rb.getString("fap.admin.mail.event_collection_suffix"));
    }
}

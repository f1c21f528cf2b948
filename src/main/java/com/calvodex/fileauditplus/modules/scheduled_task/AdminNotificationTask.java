/*
 * Runs the periodic administrator notification job: it refreshes every notification, sends the
 * pending notification mail and, while event collection is stopped, sends an extra localized alert
 * mail before updating the DNS settings of the SSL connection. All four steps share one try block,
 * so an exception in an earlier step skips the later ones for that run. Errors are logged and
 * never rethrown to the task engine.
 */
package com.calvodex.fileauditplus.modules.scheduled_task;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.admin.sslconnection.SSLConnectionSettings;
import com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.notification.NotificationMailManager;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminNotificationTask implements Task {
    private static Logger logger = Logger.getLogger("NotificationLogger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        // The bundle is fetched before the try block so the stopped-collection mail can build its
        // message, subject and suffix from localized keys.
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        logger.info("Started Executing the admin Notification task at time-" + TimeUtil.formatDate(System.currentTimeMillis()));
        try {
            NotificationManager.getInstance().refreshAllNotification();
            NotificationMailManager.getInstance().sendMail();
            // This extra mail is sent only when event collection is stopped at the moment the task
            // runs, so it repeats on every run until collection starts again.
            if( EventCollectionStatus.getInstance().isEventCollectionStopped() ) {
                NotificationMailManager.getInstance().sendMail(RB.getString("fap.admin.mail.event_collection_message"), RB.getString("fap.admin.mail.event_collection_subject"), RB.getString("fap.admin.mail.event_collection_suffix"));
            }
            SSLConnectionSettings.updateDnsSettings();
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while refreshing notification or send mail ", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending Notification alerts mails", e);
        }
        logger.info("Admin notification task finished execution");
    }

    /**
     * No-op: the task keeps no state and has nothing to cancel.
     */
    public void stopTask() throws TaskExecutionException {
    }
}

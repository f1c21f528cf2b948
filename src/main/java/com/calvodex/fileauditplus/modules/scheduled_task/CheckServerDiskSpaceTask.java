/*
 * Measures free disk space on the server's installation drive, publishes total and free space as
 * tracking parameters, and stops or starts event collection depending on whether free space is
 * below the threshold stored in the stop-event-collection notification. When that threshold cannot
 * be read, a default of 25 MB is used. Each run decides afresh, so collection resumes
 * automatically once space rises back to or above the threshold.
 */
package com.calvodex.fileauditplus.modules.scheduled_task;

import com.adventnet.mfw.Shutdown;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.objects.notification.Notification;
import com.calvodex.fileauditplus.modules.diskspace.DiskSpace;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckServerDiskSpaceTask implements Task {

    private static Logger logger = Logger.getLogger(CheckServerDiskSpaceTask.class.getName());

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        logger.log(Level.SEVERE, "Going to start checking server installation drive disk space");

        DiskSpace diskSpace = DiskSpace.getInstance();
        // The space must be calculated first; the getters used below read the values it stores.
        diskSpace.calculateDiskSpace();

        // Fallback threshold in MB; if reading the notification throws, the assignment below never
        // happens and 25 stays in force.
        Long sizeInMB = 25L;
        try {
            Notification notification = NotificationManager.getInstance().getNotificationObject(NotificationManager.STOP_EVENT_COLLECTION_NOTIFICATION_ID);
            sizeInMB = notification.getValue();
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error while getting configured disk space", e);
        }

        DspMeTrackerManager.getInstance().updateMECustomParamsValue(DspMeTrackerManager.SERVER_TOTAL_DISK_SPACE,diskSpace.getTotalSpace());
        DspMeTrackerManager.getInstance().updateMECustomParamsValue(DspMeTrackerManager.SERVER_TOTAL_FREE_SPACE,diskSpace.getDiskSpace());

        // Strictly below means equality keeps collection running: with a 25 MB threshold, 25 MB
        // free starts collection and 24 MB stops it.
        if(diskSpace.getDiskSpace() < sizeInMB) {
            logger.log(Level.SEVERE, "Disk space is low {0} and the threshold size is {1}. so Event collection is going to stop", new Object[]{diskSpace.getDiskSpace(), sizeInMB});
            stopEventCollection();
        } else {
            logger.log(Level.INFO, "Total Free disk Space is {0} MB and and the threshold size is {1}", new Object[]{diskSpace.getDiskSpace(), sizeInMB});
            startEventCollection();
        }
    }

    /**
     * Builds a two-element argument array with only the host set and passes it to the platform's
     * Shutdown; it returns true when that constructor completes without throwing.
     */
    private Boolean stopDSP()
    {
        String[] args=new String[2];
        args[0]="localhost";

        Boolean isStopped = Boolean.FALSE;
        try {
            new Shutdown(args);
            isStopped = Boolean.TRUE;
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(isStopped) {
            logger.log(Level.INFO, "Server shut downed successfully");
        } else {
            logger.log(Level.INFO, "Error while shutdown server");
        }

        return isStopped;
    }

    private void stopEventCollection() {
        EventCollectionStatus.getInstance().stopEventCollection();
    }

    private void startEventCollection() {
        EventCollectionStatus.getInstance().startEventCollection();
    }
    public void stopTask() throws TaskExecutionException {
    }
}

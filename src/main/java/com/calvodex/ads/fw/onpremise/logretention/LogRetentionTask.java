/*
 * A scheduler task that deletes old log files. executeTask checks the enable flag, turns the
 * retention period into a cutoff time and passes it to deleteOlderThan. deleteOlderThan walks the
 * logs folder recursively and returns the number of files deleted, which is then logged.
 */
package com.calvodex.ads.fw.onpremise.logretention;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * Deletes files under ${server.home}/logs not modified within the retention period, when
 * retention is enabled.
 */
public class LogRetentionTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(LogRetentionTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // The flag is read on every run, so turning retention off stops deletion even while the
        // schedule still fires.
        if (!LogRetentionHandler.isEnabled()) {
            return;
        }
        // With the default 720 hours the cutoff is now minus 30 days; a file modified exactly at
        // the cutoff is kept.
        long cutoff = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(LogRetentionHandler.getLogRetentionPeriodHours());
        int deleted = deleteOlderThan(new File(System.getProperty("server.home", "."), "logs"), cutoff);
        LOGGER.log(Level.INFO, "Log retention deleted {0} file(s)", deleted);
    }

    /**
     * Deletes the regular files below the folder last modified before the cutoff; gives their
     * count. Folders are kept.
     */
    static int deleteOlderThan(File folder, long cutoff) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder, a non-folder or a read error, and that counts
        // as nothing deleted.
        if (files == null) {
            return 0;
        }
        int deleted = 0;
        for (File file : files) {
            // Folders are entered and never deleted, even when the walk leaves them empty.
            if (file.isDirectory()) {
                deleted += deleteOlderThan(file, cutoff);
            } else if (file.isFile() && file.lastModified() < cutoff) {
                if (file.delete()) {
                    deleted++;
                } else {
                    // A file that cannot be deleted is logged and not counted, and the walk goes
                    // on.
                    LOGGER.log(Level.FINE, "Log file {0} could not be deleted", file);
                }
            }
        }
        return deleted;
    }

    /**
     * stopTask does nothing, so a walk already running is not interrupted.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}

package com.adventnet.la;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes the temporary report files of exports (${server.home}/server/reports/jasper_files)
 * older than a day, every hour from its creation until stopCleanUp.
 */
public class ExportCleanup {

    private static final Logger LOGGER = Logger.getLogger(ExportCleanup.class.getName());

    static final long MAX_AGE = 24L * 60 * 60 * 1000;
    private static final long PERIOD = 60L * 60 * 1000;

    private final Timer timer = new Timer("ExportCleanup", true);

    public ExportCleanup() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                cleanUp(getExportFolder(), System.currentTimeMillis() - MAX_AGE);
            }
        }, PERIOD, PERIOD);
    }

    public void stopCleanUp() {
        timer.cancel();
    }

    static File getExportFolder() {
        return new File(System.getProperty("server.home", "."), "server" + File.separator + "reports" + File.separator + "jasper_files");
    }

    /**
     * Deletes the files of the folder last changed before the time.
     */
    static void cleanUp(File folder, long before) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.lastModified() < before && !file.delete()) {
                LOGGER.log(Level.INFO, "Could not delete {0}", file);
            }
        }
    }
}

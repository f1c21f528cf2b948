/*
 * Deletes files in server.home/logs/archive whose last-modified time is older than a configured
 * number of months, logging each result to ReportLogger.
 */
package com.calvodex.dsp.framework.component.archive;

import com.calvodex.dsp.framework.utils.FAPPersUtil;

import java.io.File;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * common place to delete the history logs.
 *
 */
public class DeleteProductArchiveLogs {

    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    public static void deleteLogs() throws Exception {
        // A non-numeric value throws here, outside the try, so it reaches the caller. A value of 0
        // disables deletion.
        int months = Integer.valueOf(FAPPersUtil.getSyMParameter("RETAIN_LOGS_FOR_LAST_N_MONTHS"));
        if (months != 0) {
            String fileList = System.getProperty("server.home")+File.separator+"logs"+File.separator+"archive";
            
            try {
                
                Calendar deleteDate = Calendar.getInstance();
                // With months = 3, the cutoff is three months before now; a negative value moves
                // the cutoff into the future.
                deleteDate.add(Calendar.MONTH, -months);
                // Both times are truncated to whole seconds, so a file modified in the cutoff
                // second is kept.
                long deleteTime = deleteDate.getTimeInMillis() / 1000;
                File folder = new File(fileList);
                if (folder.exists()) {
                      // If listFiles returns null, the loop fails and the catch below logs it.
                      File[] list = folder.listFiles();
                    for (File f : list) {
                        // Subdirectories are skipped, not searched.
                        if (f.isFile()) {
                            Long lastModTime = f.lastModified() / 1000;
                            if (lastModTime < deleteTime) {
                                boolean deleted = f.delete();
                                if (!deleted) {
                                    reportLogger.log(Level.INFO, "Log file not deleted -> " + f.getName());
                                } else {
                                    reportLogger.log(Level.INFO, "Log file deleted -> " + f.getName());
                                }
                            }
                        }
                    }
                } else {

                    reportLogger.log(Level.INFO, "Log archive folder is not found.");

                }
            } catch (Exception e) {
                // Failures are logged and not rethrown, so the scheduled caller continues.
                reportLogger.log(Level.SEVERE, "Delete archive logs failed during schedule", e);
            }

        }
    }
}

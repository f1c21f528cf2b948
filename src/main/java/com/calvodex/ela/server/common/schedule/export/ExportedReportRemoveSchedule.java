/*
 * Scheduled cleanup that deletes dated subfolders of the export folder once they are three or more
 * days old. Each subdirectory name is parsed as yyyy_MM_dd and compared by epoch day. Plain files,
 * and folders whose names do not parse, are left in place.
 */
package com.calvodex.ela.server.common.schedule.export;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.export.TableExportParams;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class ExportedReportRemoveSchedule implements Task {
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            File file = new File(TableExportParams.EXPORT_FOLDER_PATH);
            DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy_MM_dd");
            // With today as epoch day N, the cutoff is N-3. A folder named for three days ago is
            // deleted, and one for two days ago is kept.
            Long timeToRemove = LocalDate.now().minusDays(3).toEpochDay();
            if (file.exists()) {
                File[] files = file.listFiles();
                for (File fileToCheck : files) {
                    if (fileToCheck.isDirectory()) {
                        String fileName = fileToCheck.getName();
                        try {
                            long fileepoch = LocalDate.parse(fileName, format).toEpochDay();
                            if (fileepoch <= timeToRemove) {
                                FileHandler.deleteFiles(fileToCheck);
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        return;
    }
}

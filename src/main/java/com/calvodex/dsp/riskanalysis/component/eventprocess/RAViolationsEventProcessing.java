/*
 * Moves violation records from temp files into the RAViolationRecords data repository table, using
 * one shared background worker. getInstance builds the single instance, reads the list of pending
 * temp files and then creates the EventCacher, which writes into this object's temp folder. run
 * checks that list: while it is empty, the thread sleeps and then rolls the cacher's CSV writer.
 * Otherwise process indexes one polled file and either deletes it or keeps it in the backup
 * folder, depending on the error count the repository returns.
 */
package com.calvodex.dsp.riskanalysis.component.eventprocess;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONObject;

public class RAViolationsEventProcessing extends DumpFileToRepository {
    /**
     * Volatile so that threads reading it outside the lock see the assignment made inside it.
     */
    private static volatile RAViolationsEventProcessing instance = null;
    /**
     * Pause in milliseconds (one minute) between checks while no temp file is waiting.
     */
    private Long sleepTime = 60000L;
    private EventCacher violationCacher = null;

    public static RAViolationsEventProcessing getInstance() throws Exception {
        if (instance == null) {
            synchronized (RAViolationsEventProcessing.class) {
                if (instance == null) {
                    instance = new RAViolationsEventProcessing("DumpViolationDataToDE", "raViolationTemp", "raOldViolationTemp");
                    // The pending list is read before the cacher exists; the cacher is then built
                    // on the same temp folder path.
                    instance.readTempFileList();
                    instance.initializeCacher();
                }
            }
        }
        return instance;
    }

    public RAViolationsEventProcessing(String name, String tmp_Folder, String backup_folder) {
        super(name, tmp_Folder, backup_folder);
    }

    private void initializeCacher() throws Exception {
        // Schema folder under the server.home system property; if that property is unset, the
        // concatenation starts with the text null.
        String path = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DataEngine" + File.separator + "engines" + File.separator + "xnode" + File.separator + "datarepository" + File.separator + "schema";
        ArrayList<String> columnTypes = new ArrayList<>();
        columnTypes = getColumnDataTypes(getAsJsonObject(path + File.separator + "RAViolationRecords_V1.json"));
        violationCacher = new EventCacher(tmpFolder.getAbsolutePath(), "RAViolationRecords", 3000, columnTypes, Boolean.TRUE, this);
    }

    public EventCacher getViolationCacher() {
        return violationCacher;
    }

    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "Starting DumpFileToDE Thread for" + getName());
            while (!shutDown) {
                if (isTempFileListEmpty()) {
                    Thread.sleep(sleepTime);
                    // Runs only after an idle sleep, never between files that are processed back
                    // to back.
                    getViolationCacher().moveAndCreateNewCsvWriter();
                } else {
                    process();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void process() {
        try {
            String tableName = "RAViolationRecords";
            if (isTempFileListEmpty())
                return;
            Object[] tempFileArray = pollTempFile();
            if (tempFileArray != null) {
                // Element 0 of the polled entry is the file name, resolved against the temp
                // folder.
                String tempFileName = (String) tempFileArray[0];
                String tempFilePath = tmpFolder.getPath() + File.separator + tempFileName;
                try {
                    CtlrDataRepository dataRepo = DE.DR().getDataRepository(tableName);
                    JSONObject jResp = DE.DR().nodeActions().addData(dataRepo, tempFilePath);
                    // A single bad line is tolerated; more than one keeps the file in the backup folder
                    if (!jResp.has("error_count")) {
                        logger.severe("No ERROR_COUNT parameter found while indexing file : " + tempFilePath);
                        movetoBackupFolder(tempFilePath, tableName);
                    } else if (jResp.getInt("error_count") > 1) {
                        logger.info("WARNING : Parsing exception while indexing file : " + tempFilePath + ", error line count : " + jResp.getInt("error_count"));
                        movetoBackupFolder(tempFilePath, tableName);
                    } else {
                        new File(tempFilePath).delete();
                        if (jResp.getInt("error_count") == 1) {
                            logger.info("WARNING : Parsing exception while indexing file : " + tempFilePath + ", error line count : " + jResp.getInt("error_count"));
                        }
                    }
                } catch (Exception ex) {
                    // A null message, or one saying the file cannot be found, skips both the trace
                    // and the backup move.
                    if (ex.getMessage() != null && !ex.getMessage().contains("cannot find the file specified")) {
                        ex.printStackTrace();
                        movetoBackupFolder(tempFilePath, tableName);
                    }
                }
                // Called for every polled file, whatever the outcome above.
                deleteFile(tempFilePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

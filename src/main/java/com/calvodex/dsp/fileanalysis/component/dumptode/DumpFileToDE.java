/*
 * Uploads queued temp files into data engine repositories on a background loop, with one singleton
 * for storage-analysis files and one for on-demand files, each with its own temp and backup
 * folders. run polls until shutdown, waiting 30 seconds while the data engine is unavailable and 3
 * seconds while the queue is empty; otherwise process takes one file, resolves its repository from
 * the file name and hands the upload to a fixed thread pool. A semaphore sized like the pool
 * blocks process until a slot is free, and each upload task deletes or backs up its file, fires
 * the callback and returns its permit.
 */
package com.calvodex.dsp.fileanalysis.component.dumptode;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchUtil;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.calvodex.dsp.framework.component.featureflags.FeatureFlagsManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import org.json.JSONObject;

public class DumpFileToDE extends DumpFileToRepository{
    private static volatile DumpFileToDE dumpFileToDE = null;
    private static volatile DumpFileToDE dumpOdFileToDE = null;
    private ExecutorService executor = null;
    private Semaphore sem = null;
    /**
     * Default pool size, kept when the DUMP_THREAD_COUNT feature flag is not a number or cannot be
     * read.
     */
    private int threadPoolSize = 5;

    protected DumpFileToDE(String name, String tmp_Folder, String backup_folder) {
        super(name, tmp_Folder, backup_folder);
        try {
            threadPoolSize = Integer.parseInt(FeatureFlagsManager.getInstance().getAdditionalInfo1("DspFileAnalysisFeatureFlags", "DUMP_THREAD_COUNT"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        // Pool and semaphore share threadPoolSize, so at most that many uploads hold a permit at
        // once.
        executor = Executors.newFixedThreadPool(threadPoolSize);
        sem = new Semaphore(threadPoolSize);
    }

    /**
     * Lazy singleton for storage-analysis files; readTempFileList runs once, inside the class
     * lock, right after construction.
     */
    public static DumpFileToDE getInstance() {
        if (dumpFileToDE == null) {
            synchronized (DumpFileToDE.class) {
                if (dumpFileToDE == null) {
                    dumpFileToDE = new DumpFileToDE("DumpFileStorageAnalysis", "serverTemp", "serverTempOld");
                    dumpFileToDE.readTempFileList();
                }
            }
        }
        return dumpFileToDE;
    }

    /**
     * The same pattern for on-demand files with separate folders; both getters lock on the class,
     * so neither instance can be built twice.
     */
    public static DumpFileToDE getOdInstance() {
        if (dumpOdFileToDE == null) {
            synchronized (DumpFileToDE.class) {
                if (dumpOdFileToDE == null) {
                    dumpOdFileToDE = new DumpFileToDE("DumpFileOndemand", "odTemp", "odTempOld");
                    dumpOdFileToDE.readTempFileList();
                }
            }
        }
        return dumpOdFileToDE;
    }

    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "Starting DumpFileToDE Thread for" + getName());
            while (!shutDown) {
                // While the data engine is down, the loop backs off 30 seconds per check without
                // touching the queue.
                if (!CrunchUtil.checkDEAvailability()) {
                    Thread.sleep(30 * 1000);
                    continue;
                }
                if (isTempFileListEmpty()) {
                    Thread.sleep(3 * 1000);
                    continue;
                }
                process();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void process() {
        try {
            if (isTempFileListEmpty()) {
                return;
            }
            // pollTempFile yields the file name at index 0 and an Integer size at index 1.
            Object[] tempFileArray = pollTempFile();
            if (tempFileArray != null) {
                String tempFileName = (String) tempFileArray[0];
                Integer size = (Integer) tempFileArray[1];
                String tableName = getTableNameFromFileName(tempFileName);
                String dirName = tmpFolder.getPath();
                if (tableName == null) {
                    logger.log(Level.INFO, "Invalid file name", new Object[]{tempFileName});
                }
                String tempFilePath = dirName + File.separator + tempFileName;
                try {
                    CtlrDataRepository dataRepo = DE.DR().getDataRepository(tableName);
                    // The semaphore caps pending uploads at the thread pool size
                    sem.acquire();
                    // From here the task owns the file: it uploads it and decides its fate from
                    // the error_count in the response.
                    executor.submit(() -> {
                        try {
                            JSONObject jResp = DE.DR().nodeActions().addData(dataRepo, tempFilePath);
                            if (jResp.has("error_count")) {
                                // Zero or one bad line counts as success and the file is deleted,
                                // with a warning when the count is exactly one; more errors, a
                                // missing error_count or an exception move the file to the backup
                                // folder for its table.
                                if (jResp.getInt("error_count") <= 1) {
                                    new File(tempFilePath).delete();
                                    if (jResp.getInt("error_count") == 1) {
                                        logger.info("WARNING : Parsing exception while indexing file : " + tempFilePath + ", error line count : " + jResp.getInt("error_count"));
                                    }
                                } else {
                                    logger.info("WARNING : Parsing exception while indexing file : " + tempFilePath + ", error line count : " + jResp.getInt("error_count"));
                                    movetoBackupFolder(tempFilePath, tableName);
                                }
                            } else {
                                logger.severe("No ERROR_COUNT parameter found while indexing file : " + tempFilePath);
                                movetoBackupFolder(tempFilePath, tableName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            movetoBackupFolder(tempFilePath, tableName);
                        }
                        // Runs after every outcome, so the temp path is cleaned up and the
                        // callback fires whether the upload succeeded or the file was backed up.
                        deleteFile(tempFilePath);
                        triggerCallback(tempFileName);
                        // Returns the permit taken by sem.acquire in process, which lets the next
                        // file be submitted.
                        sem.release();
                    });
                } catch (Exception ex) {
                    // Failures before the task is queued, such as the repository lookup or an
                    // interrupted acquire, back the file up here.
                    ex.printStackTrace();
                    movetoBackupFolder(tempFilePath, tableName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Feeds file-import jobs to a pool of worker processors through one shared bounded queue. The
 * static fields build a queue of capacity 10000, a single BaseLogProcessor bound to that queue,
 * and a pool executor sized from the processor count. getInstance creates the singleton lazily,
 * starts a background status update on two tables and fills the pool to its maximum size.
 * addNewFile enqueues a job unless an equal one is already waiting. shutdown waits for the pool to
 * finish and then stops the processor if the queue is empty.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.importlog.processors.BaseLogProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportLogManager {
    private static final Logger LOGGER = Logger.getLogger(ImportLogManager.class.getName());
    private static ImportLogManager importLogManager = null;

    /**
     * Every worker drains this one queue, so a job added through addNewFile can be picked up by
     * any processor in the pool.
     */
    private static CommonQueueImpl<LogProperties> logPropertiesCommonQueue = new CommonQueueImpl<>(10000);
    private static BaseLogProcessor logProcessor = new BaseLogProcessor(logPropertiesCommonQueue);
    /**
     * The pool size is the processor count times the MaxImportFactor setting, rounded up. With the
     * default 0.5, 8 cores give 4 and 3 cores give ceil(1.5) = 2. A setting that is not a number
     * makes Double.parseDouble throw while the class is being initialised.
     */
    private static ProcessorPoolExecutor poolExecutor = new ProcessorPoolExecutorImpl(logProcessor, (int) Math.ceil(Runtime.getRuntime().availableProcessors() * Double.parseDouble((String) CommonUtil.optSysConfiguration("MaxImportFactor", "0.5"))));

    private ImportLogManager() {
    }

    public static ImportLogManager getInstance() throws IllegalAccessException {
        if (importLogManager == null) {
            synchronized (ImportLogManager.class) {
                if (importLogManager == null) {
                    importLogManager = new ImportLogManager();
                    // Mark imports left unfinished by a previous run
                    new Thread(() -> {
                        try {
                            Persistence persistence = PersistenceDBUtil.getPersistence();
                            UpdateQuery updateConfigQuery = new UpdateQueryImpl("ELAImportLogConfigurations"); //No I18N
                            updateConfigQuery.setUpdateColumn("IMPORT_STATUS", (long)12197);
                            // Rows whose IMPORT_STATUS matches one of the three listed codes under
                            // criteria operator 8 are rewritten to the status set just above. The
                            // audit table below gets the same treatment.
                            Criteria configCriteria = new Criteria(Column.getColumn("ELAImportLogConfigurations","IMPORT_STATUS"),new Long[]{(long)12145,(long)12195, (long)12198},8);
                            updateConfigQuery.setCriteria(configCriteria);
                            persistence.update(updateConfigQuery);
                            UpdateQuery updateAuditQuery=new UpdateQueryImpl("ELAImportLogAudit"); //No I18N
                            updateAuditQuery.setUpdateColumn("STATUS", (long)12197);
                            Criteria auditCriteria = new Criteria(Column.getColumn("ELAImportLogAudit","STATUS"),new Long[]{(long)12145,(long)12195, (long)12198},8);
                            updateAuditQuery.setCriteria(auditCriteria);
                            persistence.update(updateAuditQuery);
                        } catch (DataAccessException e) {
                            // A database failure is only printed and ends the thread. The
                            // singleton and the pool are still set up.
                            e.printStackTrace();
                        }
                    }).start();
                }
                LOGGER.log(Level.INFO, "MAX Processor : {0}", poolExecutor.getMaxProcessors());
                // The loop sits outside the inner null check but inside the lock, so any caller
                // that reached the lock tops the pool up. It stops once the current count reaches
                // the maximum.
                while (poolExecutor.getCurrentProcessors() < poolExecutor.getMaxProcessors()) {
                    poolExecutor.addProcessor();
                }
            }
        }
        return importLogManager;
    }

    public void addNewFile(LogProperties logProperties) throws Exception {
        // Whether two jobs count as the same depends on LogProperties equality. The log message
        // reports the match by source id, and a duplicate is dropped, not queued again.
        if (logPropertiesCommonQueue.contains(logProperties)) {
            LOGGER.log(Level.INFO, "File skipped due to same sourceId {0} existence in queue", logProperties.getSourceId());
        } else {
            logPropertiesCommonQueue.add(logProperties);
            LOGGER.log(Level.INFO, "New Import File {0} - {1} Added", new Object[]{logProperties.getFileName(), logProperties.getSourceId()});
        }
    }

    /**
     * The order matters: pending work finishes first, and the processor is stopped only if nothing
     * is left in the queue.
     */
    public void shutdown() throws InterruptedException {
        poolExecutor.waitForCompletion();
        logProcessor.stopIfQueueIsEmpty();
    }
}

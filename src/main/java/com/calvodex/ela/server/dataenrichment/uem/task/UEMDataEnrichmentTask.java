/*
 * Runs one UEM sync in the background: it reads the enabled UEM configuration and picks a cloud or
 * on-premise util from its format. It then runs one persistence task per UEM_TASK value on a
 * five-thread pool, and switches and commits the UEMStore once every task finishes normally.
 * Afterwards it writes back the collection status, scan time, status message and missing-device
 * count, and sends a push notification. executeTask submits a run only when no earlier run is
 * pending, and stopTask cancels the pending run by interrupting it.
 */
package com.calvodex.ela.server.dataenrichment.uem.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.notification.ECMissingDeviceNotifier;
import com.calvodex.ela.server.dataenrichment.uem.cloud.UEMELACloudUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.ela.server.dataenrichment.uem.constants.UEMELAConstants;
import com.calvodex.ela.server.dataenrichment.uem.onpremise.UEMELAOnPremiseUtil;
import com.calvodex.ela.server.dataenrichment.uem.store.UEMStore;
import com.calvodex.itsf.common.data.collection.uem.UEMCommonUtil;
import com.calvodex.itsf.common.data.collection.uem.UEMPersistenceManager;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UEMDataEnrichmentTask implements Task {

    public static final Logger LOGGER = Logger.getLogger(UEMDataEnrichmentTask.class.toString());
    /**
     * Static and shared by every instance, so at most one sync body runs at a time, and calls made
     * while one is queued or running are dropped by the check in executeTask; this executor is
     * never shut down.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    /**
     * Future of the latest submitted run; executeTask reads and writes it under the class lock,
     * while stopTask reads it without that lock.
     */
    private static Future<?> executorFuture;
    /**
     * Null means the current run has no failure so far; worker threads set it through the
     * synchronized setter, and the finally block reads it to choose SUCCESS or FAILURE and the
     * status message.
     */
    BaseStatusCode syncFailureReason = null;
    /**
     * Assigned once per run, before any task is created, and shared by all tasks of that run and
     * by the final status writes.
     */
    UEMCommonUtil commonUtil = null;

    synchronized void setSyncFailureReason(BaseStatusCode baseStatusCode) {
        syncFailureReason = baseStatusCode;
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        synchronized (UEMDataEnrichmentTask.class) {
            // A new run is submitted only if none was ever submitted or the previous one is done;
            // otherwise this call returns without doing anything.
            if (Objects.isNull(executorFuture) || executorFuture.isDone()) {
                executorFuture = EXECUTOR_SERVICE.submit(() -> {
                    // Cleared at the start so a failure from an earlier run does not mark this run
                    // failed.
                    setSyncFailureReason(null);
                    try {
                        SelectQuery logCollectionQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
                        logCollectionQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
                        logCollectionQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
                        // Restricts the result to configurations whose format is UEM or UEM cloud
                        // and that are enabled; one query also returns all of the configuration's
                        // parameter rows, which are reused in the finally block.
                        logCollectionQuery.setCriteria(
                                new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), new Object[]{LogFormats.UEM.getFormatID(), LogFormats.UEM_CLOUD.getFormatID()}, 8)
                                        .and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "IS_ENABLED"), Integer.valueOf(1), 0))
                        );
                        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
                        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"));
                        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_SCAN_TIME"));

                        logCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"));
                        logCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"));
                        logCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_VALUE"));

                        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
                        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));

                        final DataObject elaConfiguredLogCollectionDO = PersistenceDBUtil.getPersistence().get(logCollectionQuery);
                        // No matching configuration means there is nothing to sync; returning here
                        // leaves the collection status and the stores unchanged.
                        if (elaConfiguredLogCollectionDO.isEmpty()) {
                            LOGGER.log(Level.INFO, "Stopping sync as UEM not configured or disabled");
                            return;
                        }
                        // A single row is taken per table, so the rest of the run works on one
                        // collection configuration.
                        final Row logCollection = elaConfiguredLogCollectionDO.getRow("ELAConfiguredLogCollection");
                        final Row logFormat = elaConfiguredLogCollectionDO.getRow("ELAConfiguredLogFormats");
                        try {
                            LOGGER.info("UEM sync started.");
                            // Tasks fill the secondary store, which replaces the live one only
                            // after every task completes, so a failed run leaves the earlier data
                            // in use.
                            UEMStore.getInstance().clearSecondaryStore();
                            ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_COLLECTION_STATUS"}, new Object[]{LogCollectionStatus.SCANNING.getStatus()}, new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), logCollection.get("COLLECTION_CONFIG_ID"), 0));
                            // The format id decides whether the cloud or the on-premise util
                            // serves all tasks of this run.
                            commonUtil = LogFormats.getFormat((Long) logFormat.get("FORMAT_ID")) == LogFormats.UEM_CLOUD ? new UEMELACloudUtil() : new UEMELAOnPremiseUtil();
                            final ExecutorService taskExecutor = Executors.newFixedThreadPool(5);
                            // One slot per UEM_TASK value; taskCounter fills them in enum order.
                            CompletableFuture<?>[] tasks = new CompletableFuture[UEMELAConstants.UEM_TASK.values().length];
                            int taskCounter = 0;
                            for (UEMELAConstants.UEM_TASK task : UEMELAConstants.UEM_TASK.values()) {
                                CompletableFuture<Void> cTask = CompletableFuture.runAsync(() -> {
                                    try {
                                        // Each task's persistence manager class must declare a
                                        // static getInstance(UEMCommonUtil), since it is invoked
                                        // with a null receiver; persistResponse does that task's
                                        // fetch and store.
                                        final UEMPersistenceManager instance = (UEMPersistenceManager) Objects.requireNonNull(task.getPersistenceManagerClass()).getDeclaredMethod("getInstance", UEMCommonUtil.class).invoke(null, commonUtil);
                                        instance.persistResponse();
                                        printSyncStatus(task, BaseStatusCode.getBaseStatusCode(0));
                                    } catch (BaseStatusCode baseStatusCode) {
                                        // A status code of 3001 is logged but does not mark the
                                        // run failed; any other code becomes the run's failure
                                        // reason, and the last task to set it wins.
                                        if (baseStatusCode.getOrgStatusCode() != 3001L) {
                                            setSyncFailureReason(baseStatusCode);
                                        }
                                        printSyncStatus(task, baseStatusCode);
                                    } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
                                        // Reflection failures map to the generic code 9002 with
                                        // the unknown-error message.
                                        setSyncFailureReason(BaseStatusCode.getBaseStatusCode(9002, "logcollection.http.unknown_error"));
                                        printSyncStatus(task, syncFailureReason);
                                    }
                                }, taskExecutor);
                                tasks[taskCounter++] = cTask;
                            }
                            // allOf completes when every task has completed; the task bodies catch
                            // only the exceptions listed, so an unchecked exception makes it
                            // complete exceptionally.
                            final CompletableFuture<Void> allTasks = CompletableFuture.allOf(tasks);
                            // thenRun's action runs only if allTasks completes normally, so the
                            // store is switched and committed only when no task ended in an
                            // unchecked exception.
                            allTasks.thenRun(() -> {
                                UEMStore.getInstance().switchStore();
                                UEMStore.getInstance().commitChanges();
                                LOGGER.info("UEM sync ended.");
                                UEMStore.printStoreStats();
                            });

                            // Blocks the sync thread until all tasks complete; an exceptional
                            // completion is rethrown here and handled by the catch below.
                            allTasks.get(); // wait for the responses
                            taskExecutor.shutdown();
                        } catch (Exception e) {
                            setSyncFailureReason(BaseStatusCode.getBaseStatusCode(9002, "logcollection.http.unknown_error"));
                            LOGGER.log(Level.SEVERE, "UEM Sync failed :  " + e);
                        } finally {
                            // The status writes run only when the sync thread's interrupt flag is
                            // not set when the finally block is reached.
                            if (!Thread.currentThread().isInterrupted()) {
                                // The integration status is set true only when no failure reason
                                // was recorded; a failed run does not change it here.
                                if (Objects.isNull(syncFailureReason)) {
                                    UEMELACommonDataUtil.updateIntegrationStatus(true);
                                }
                                final Row statusMessageParam = elaConfiguredLogCollectionDO.getRow("ITSStoreConfigParams", new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "STATUS_MESSAGE", 0));
                                final Row deviceMissingCountParam = elaConfiguredLogCollectionDO.getRow("ITSStoreConfigParams", new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "MISSING_DEVICE_COUNT", 0));
                                final String statusMessage = Objects.isNull(syncFailureReason) ? null : syncFailureReason.getDisplayText();
                                // When a STATUS_MESSAGE row already exists, both parameters are
                                // updated by their STORE_CONFIG_ID; this assumes a
                                // MISSING_DEVICE_COUNT row exists with it. Otherwise both rows are
                                // inserted for this collection.
                                if (statusMessageParam != null) {
                                    ITSFDBUtil.updateColumnValue("ITSStoreConfigParams", new String[]{"PARAM_VALUE"}, new Object[]{statusMessage}, new Criteria(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"), statusMessageParam.get("STORE_CONFIG_ID"), 0));
                                    ITSFDBUtil.updateColumnValue("ITSStoreConfigParams", new String[]{"PARAM_VALUE"}, new Object[]{commonUtil.getMissingResourcesCount()}, new Criteria(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"), deviceMissingCountParam.get("STORE_CONFIG_ID"), 0));
                                } else {
                                    DBUtil.addRow("ITSStoreConfigParams", new JSONObject().put("PARAM_VALUE", statusMessage).put("PARAM_NAME", "STATUS_MESSAGE").put("COLLECTION_CONFIG_ID", logCollection.get("COLLECTION_CONFIG_ID")));
                                    DBUtil.addRow("ITSStoreConfigParams", new JSONObject().put("PARAM_VALUE", commonUtil.getMissingResourcesCount()).put("PARAM_NAME", "MISSING_DEVICE_COUNT").put("COLLECTION_CONFIG_ID", logCollection.get("COLLECTION_CONFIG_ID")));
                                }

                                // Records the outcome together with the current epoch milliseconds
                                // as the last scan time.
                                ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_COLLECTION_STATUS", "LAST_SCAN_TIME"}, new Object[]{syncFailureReason == null ? LogCollectionStatus.SUCCESS.getStatus() : LogCollectionStatus.FAILURE.getStatus(), System.currentTimeMillis()}, new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), logCollection.get("COLLECTION_CONFIG_ID"), 0));
                                ECMissingDeviceNotifier.getInstance().sendPushNotification();
                            }
                        }
                    } catch (Exception e) {
                        // Catches failures outside the inner try, such as the configuration query,
                        // which are only logged; the collection status is not updated in that
                        // case.
                        LOGGER.log(Level.SEVERE, "UEM Sync failed :  " + e);
                    }
                });
            }
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // cancel(true) interrupts the sync thread if it is running, and removes the run from the
        // queue if it has not started.
        if (Objects.nonNull(executorFuture) && !executorFuture.isDone()) {
            executorFuture.cancel(true);
        }
    }

    /**
     * Logs at SEVERE for every task, including tasks that finished with status code 0.
     */
    private static void printSyncStatus(UEMELAConstants.UEM_TASK task, BaseStatusCode baseStatusCode) {
        LOGGER.severe("UEM sync task : " + task.getTaskName() + ". Status: " + baseStatusCode.getDisplayText());
    }
}

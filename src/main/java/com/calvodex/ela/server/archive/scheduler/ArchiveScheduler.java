/*
 * Runs archive background work on single-thread scheduled executors, one for each kind of task.
 * init starts the container schedulers, a one-off index scan and a storage map update only when
 * this server is not the admin server. It always starts the repeating retention and network share
 * tasks. Config-change callers queue work on the configChange executor with a 10 ms delay, so the
 * work runs off the caller's thread in submission order. Admin-side centralized-archiving changes
 * go through adminScheduler, which restarts the SSH server, creates per-collector directories and
 * later restarts every collector task.
 */
package com.calvodex.ela.server.archive.scheduler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.ArchiveSharedStorageConfigHandler;
import com.calvodex.ela.server.archive.config.ChangesReflector;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.config.ContainerHelper;
import com.calvodex.ela.server.archive.config.ExtendedArchiveConfiguration;
import com.calvodex.ela.server.archive.store.buffer.ArchiveBufferManager;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.util.ServerUtil;
import com.calvodex.ela.server.enterprise.dc.DCManager;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ArchiveScheduler {

    private static final Logger LOGGER = Logger.getLogger(ArchiveScheduler.class.getName());

    private static ArchiveScheduler instance = null;
    /**
     * Fetched when the scheduler instance is built. startSchedulers and shutdown both delegate to
     * it.
     */
    ContainerHelper containerHelper = ContainerHelper.getInstance();

    /**
     * Each executor has one thread, so tasks on the same executor run one at a time in order.
     * Separate executors let different kinds of task run side by side.
     */
    private final ScheduledExecutorService indexCheck = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService retentionTask = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService networkShareTask = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService zipOldArchives = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService adminScheduler = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService configChange = Executors.newSingleThreadScheduledExecutor();

    ArchiveScheduler() {
    }

    /**
     * Lazily creates one shared scheduler on the first call and returns it afterwards.
     */
    public static ArchiveScheduler getInstance() {
        if (instance == null) {
            instance = new ArchiveScheduler();
        }
        return instance;
    }

    public void init() {
        if (!ServerDetailsBean.getInstance().isAdminServer()) {
            startSchedulers();
            startIndexCheck();
            ExtendedArchiveConfiguration.getInstance().setActualIndexAvailableTime(ServerUtil.getGlobalRetentionPeriod(), false);
            ArchiveConfigurationManager.updateStorageMap();
        }
        startRetentionTask();
        startNetworkShareTask();
    }

    private void startSchedulers() {
        containerHelper.startSchedulers();
        // The job runs only when this system setting equals "start", ignoring case. A null or any
        // other value skips it, and when it does run it runs once, 10 minutes later.
        String oldFiles = (String) CommonUtil.getSysConfiguration("ZipOldArchiveStructure");
        if(oldFiles != null && oldFiles.equalsIgnoreCase("start")){
            zipOldArchives.schedule(new ZipOldArchives(), 10, TimeUnit.MINUTES);
        }
    }

    private static class ZipOldArchives implements Runnable {

        @Override
        public void run() {
            Container.getDefaultBufferManager().zipOldArchives();
        }
    }
    private void startRetentionTask() {
        // The period is read in minutes and defaults to 720, which is 12 hours. The first run
        // comes 60 minutes after init. A non-numeric property makes Long.parseLong throw out of
        // init.
        long scheduleTime = Long.parseLong(System.getProperty("archivestoreretention", "720"));
        retentionTask.scheduleAtFixedRate(new RetentionTask(), 60, scheduleTime, TimeUnit.MINUTES);
    }

    private void startNetworkShareTask() {
        // Unlike the retention task, the first run waits one full period. With the default of 720
        // minutes, nothing runs for 12 hours.
        long scheduleTime = Long.parseLong(System.getProperty("networkentry", "720"));
        networkShareTask.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ArchiveSharedStorageConfigHandler.initOrUpdateNetworkShareEntries(null);
            }
        }, scheduleTime, scheduleTime, TimeUnit.MINUTES);
    }

    public void startIndexCheck() {
        // This is a one-shot run 10 seconds later. Because the method is public, every call queues
        // another scan.
        indexCheck.schedule(new DataAvailableTimeUpdater(), 10, TimeUnit.SECONDS);
    }

    private class DataAvailableTimeUpdater implements Runnable {

        @Override
        public void run() {
            updateDataAvailableTime(false);
        }
    }

    /**
     * Collects live "logs_" index names and archived ones, reads the text after the last
     * underscore as seconds, and keeps the smallest value in milliseconds. For example, logs_1000
     * and logs_2000 yield 1000000. If there are no indices, 0 is stored. A suffix that is not
     * numeric throws, so nothing is stored and the exception is only logged.
     */
    public void updateDataAvailableTime(boolean fromRetention) {
        try {
            Set<String> logIndices = ElasticUtils.getIndicesSet(Node.getClient(), "logs_");
            logIndices.addAll(ArchiveManager.getArchivedIndicesSet("logs_"));
            long retentionTime = 0;
            for (String logIndex : logIndices) {
                String time = logIndex.substring(logIndex.lastIndexOf("_") + 1);
                long indexTime = Long.parseLong(time) * 1000;
                if ((retentionTime == 0) || (indexTime < retentionTime)) {
                    retentionTime = indexTime;
                }
            }
            LOGGER.log(Level.INFO, "Archive: Index data available in index since {0}", retentionTime);
            JSONObject updateRetentionScheduleTime = new JSONObject();
            updateRetentionScheduleTime.put("INDEX_DATA_AVAILABLE_START_TIME", retentionTime);
            // The last retention schedule time is recorded only for callers that pass true.
            // DataAvailableTimeUpdater always passes false.
            if (fromRetention) {
                updateRetentionScheduleTime.put("LAST_RETENTION_SCHEDULE_TIME", System.currentTimeMillis());
            }
            ArchiveConfigurationManager.updateExtendedArchiveConfigurations(updateRetentionScheduleTime);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating dataAvailableTime : {0} ", e.toString());
        }
    }

    /**
     * Zips the given config's buffer at once, 10 ms later on the configChange thread, calling
     * createZip with false.
     */
    public void zipNow(final Long configID) {
        configChange.schedule(new Runnable() {
            @Override
            public void run() {
                ArchiveBufferManager bufferManager = Container.getBufferManager(configID);
                LOGGER.log(Level.INFO, "Initiating instant zipping for config : {0} ", bufferManager.getConfig().getName());
                bufferManager.createZip(false);
            }
        }, 10, TimeUnit.MILLISECONDS);

    }

    public void shutdown() {
        containerHelper.stopSchedulers();
    }

    /**
     * Queued on configChange, so it runs after any earlier config work. Files for changed hosts
     * are closed before the schedulers of the changes are stopped.
     */
    public void scheduleFileCloser(final ChangesReflector changes, final boolean stopSchedulers, final boolean zipIfActionPerformed) {
        configChange.schedule(new Runnable() {
            @Override
            public void run() {
                processHostToChange(changes.getHostsToChange(), zipIfActionPerformed);
                if (stopSchedulers) {
                    changes.stopSchedulers();
                }
            }
        }, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * The buffer manager applies the config changes first. Unless the change disables the config,
     * removed-host files are then closed. Zipping after that action happens only when the change
     * list is empty.
     */
    public void configChange(final ChangesReflector changes, final Long configID, final boolean isDisableReq, final List<String> configChanges) {
        configChange.schedule(new Runnable() {
            @Override
            public void run() {
                Container.getBufferManager(configID).configChangeScheduler(configChanges);
                if (!isDisableReq) {
                    if (configChanges.isEmpty()) {
                        processHostToChange(changes.getHostsToChange(), true);
                    } else {
                        processHostToChange(changes.getHostsToChange(), false);
                    }
                }
            }
        }, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * For each config ID, passes that config's set of host IDs to its buffer manager to close
     * their files.
     */
    private void processHostToChange(Map<Long, Set<Long>> hostsToChange, boolean zipIfActionPerformed) {
        for (Long configID : hostsToChange.keySet()) {
            Container.getBufferManager(configID).closingRemovedFile(hostsToChange.get(configID), zipIfActionPerformed);
        }
    }
    // redo the DC's configured with SSH protocol after stopping,starting ssh server in central server

    private static class ResetSSH implements Runnable {

        @Override
        public void run() {
            LOGGER.fine("Resetting data collectors for ssh server status update");
            try {
                // Reads every Collectors row with no criteria and restarts each collector's task.
                // An exception stops the loop, so later collectors are not restarted.
                DataObject collectorDO = PersistenceDBUtil.getPersistence().get("Collectors", (Criteria) null);
                Iterator collectorItr = collectorDO.getRows("Collectors");
                while (collectorItr.hasNext()) {
                    Row collectorRow = (Row) collectorItr.next();
                    Long collectorID = (Long) collectorRow.get("CID");
                    DCManager dcManagerObj = DCManager.getInstance();
                    dcManagerObj.restartCollectorTask(collectorID, true);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while resetting data collectors for ssh server status update : {0} ", e.toString());
            }
        }
    }

    /**
     * Ensures one directory per collector, named by its CID, under the centralized archive
     * location. A failed mkdirs is only logged, and the loop moves on.
     */
    private static void createASDirs() {

        try {
            DataObject collectorDO = PersistenceDBUtil.getPersistence().get("Collectors", (Criteria) null);
            Iterator collectorItr = collectorDO.getRows("Collectors");
            while (collectorItr.hasNext()) {
                Row collectorRow = (Row) collectorItr.next();
                File collectorDir = new File(Container.getCentralizedConfig().getArchiveLocation() + File.separator + (Long) collectorRow.get("CID"));
                if (!collectorDir.exists() && !collectorDir.mkdirs()) {
                    LOGGER.log(Level.WARNING, "Cant create centralizedArchiveDirectory: {0}", collectorDir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues configChangeAS on adminScheduler with a 10 ms delay, so the caller does not wait on
     * SSH restarts.
     */
    public void configSchedulerAS(final List<String> configChanges) {
        adminScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                configChangeAS(configChanges);
            }
        }, 10, TimeUnit.MILLISECONDS);
    }

    public void configChangeAS(List<String> configChanges) {
        LOGGER.log(Level.INFO, "Archive Config Change in: {0}", configChanges);
        // An empty list does nothing. ENABLE_CENTRALIZED_ARCHIVING takes precedence, so when it is
        // present the SSH credential branch is skipped. Any non-empty list, including one that
        // matches neither branch, queues ResetSSH 10 seconds later.
        if (!configChanges.isEmpty()) {
            if ((configChanges.contains("ENABLE_CENTRALIZED_ARCHIVING"))) {
                if (Container.getCentralizedConfig().isCentralizedArchivingEnabled()) {
                    EAService.startSSHServer();
                    createASDirs();
                } else {
                    EAService.stopSSHServer();
                }
            } else if ((configChanges.contains("SSH_SERVERNAME") || (configChanges.contains("SSH_USERNAME")) || (configChanges.contains("SSH_PASSWORD")) || (configChanges.contains("SSH_PORT")))) {
                EAService.stopSSHServer();
                EAService.startSSHServer();
                createASDirs();
            }
            // redo the DC's configured with SSH protocol after stopping,starting ssh server in central server
            adminScheduler.schedule(new ResetSSH(), 10, TimeUnit.SECONDS);
        }
    }
}

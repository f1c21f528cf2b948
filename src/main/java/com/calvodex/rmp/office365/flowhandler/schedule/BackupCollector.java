/*
 * Runs one backup of a schedule on a pool thread. run() takes the Backup's lock, skipping the run
 * if another one holds it. It then records an RMPO365BackupOperation row, checks the licence,
 * acquires the repository and prepares the data folder and the two Elasticsearch indexers. Each
 * configured mailbox goes to a MailboxBackupThread on a FolderThreadPool; once the pool ends,
 * run() tallies the mailboxes, applies retention, refreshes the indices and derives the run's
 * status. stop() can come from another thread through Backup.stop or stopBackupsOfAccount; it sets
 * a volatile flag that run() polls and forwards to every mailbox thread added so far.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.flowhandler.mailbox.FolderThreadPool;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxBackupThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One run of a backup schedule: it records the run (RMPO365BackupOperation), backs up each
 * configured mailbox (MailboxBackupThread, several at a time), applies the schedule's retention
 * and records the outcome. Runs of the same backup never overlap (the Backup's lock).
 */
public class BackupCollector implements Runnable {

    public final long accountID;
    public final long backupId;
    /**
     * Stays -1 until startOperation returns the id of the run's row; run() tests it against 0 to
     * know whether that row exists to be updated.
     */
    public long backupIdentifier = -1;
    /** The Elasticsearch node holding the backup's indices (NODE_ID, NODE_NAME, ...). */
    public JSONObject nodeDetails;
    public Long repositoryId;
    /** Writer of the backup's tree index (mailboxes and folders). */
    public ESIndexer treeDataDumper;
    /** Writer of the backup's content index (items). */
    public ESIndexer contentDataDumper;
    /**
     * Set in run() from a prefix, the backup id and ESIndexUtil.getVersionId; the two names differ
     * by prefix and by the second argument, 0 for tree and 1 for content.
     */
    public String treeIndexName;
    public String contentIndexName;
    public JSONObject backupDetails;

    /**
     * Stored as INITIATOR on the run's row.
     */
    private final String initiator;
    /**
     * Null until run() has resolved the repository root, so getBackupDataPath and the fallback in
     * connectToPath need run() to have reached that step.
     */
    private File backupDataPath;
    /**
     * Written by stop() on another thread and read by run()'s loops, hence volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Both add and stop synchronize on the list itself, so stop() never walks the list while a
     * thread is being added.
     */
    private final List<MailboxBackupThread> mailboxThreads = new ArrayList<MailboxBackupThread>();

    public BackupCollector(long accountID, long backupId, String initiator) {
        this.accountID = accountID;
        this.backupId = backupId;
        this.initiator = initiator;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * The flag is set before the threads are stopped, so the submit loop in run() adds no further
     * mailboxes once stop() has begun.
     */
    public void stop() {
        this.stopped = true;
        synchronized (this.mailboxThreads) {
            for (MailboxBackupThread thread : this.mailboxThreads) {
                thread.stop();
            }
        }
    }

    /** The folder of the backup's data files: &lt;repository&gt;/exchangedata/&lt;backupId&gt;. */
    public String getBackupDataPath() {
        // Precondition: run() must have set backupDataPath.
        return this.backupDataPath.getPath();
    }

    /**
     * Makes sure the data paths with these ids can be written to.
     */
    public void connectToPath(List<String> pathIds) throws Exception {
        // An empty list checks nothing. An id with no path details falls back to this run's own
        // data folder. A non-numeric id throws NumberFormatException, and the first folder that is
        // neither a directory nor creatable ends the check with an exception.
        for (String pathId : pathIds) {
            JSONObject path = OnPremStorageUtil.getPathDetails(Long.parseLong(pathId));
            File folder = path == null ? this.backupDataPath : RepositoryUtil.resolvePath(path.getString("DATA_PATH"));
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new Exception("Data path " + folder + " cannot be reached");
            }
        }
    }

    @Override
    public void run() {
        // Null once deleteBackupObject has removed the backup, and then the run does nothing and
        // records nothing.
        Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(this.backupId);
        if (backup == null) {
            return;
        }
        // The queued flag is cleared as soon as this queued run is picked up, whether or not it
        // goes on to run.
        backup.setQueued(false);
        // tryLock, not lock, so a second run of the same backup returns at once instead of
        // waiting; it writes no row and no status.
        if (!backup.lock.tryLock()) {
            LogWriter.office365.info("Backup " + this.backupId + " is running already");
            return;
        }
        RepositoryMapper repository = null;
        // This makes the run reachable from Backup.stop and from stopBackupsOfAccount until the
        // finally block clears it.
        backup.setRunningCollector(this);
        Date startTime = new Date();
        // The catch and the normal path both overwrite this, so FAILED reaches the finally block
        // only when an Error escapes the catch.
        int status = O365Constants.FAILED;
        String errorMessage = null;
        long items = 0;
        long size = 0;
        int success = 0;
        int failure = 0;
        int warning = 0;
        try {
            this.backupDetails = O365BackupUtil.getBackupJobDetails(this.backupId);
            // If getBackupJobDetails throws first, backupIdentifier stays -1, and neither a run
            // row nor a schedule status is written.
            this.backupIdentifier = startOperation(startTime);
            // The schedule shows RUNNING with no LAST_RUN_TIME; the finally block later writes the
            // final status with the start time.
            setScheduleStatus(O365Constants.RUNNING, null);
            checkLicense();
            this.repositoryId = this.backupDetails.getLong("REPOSITORY_ID");
            repository = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(this.repositoryId);
            // This acquire is paired with the release in the finally block, which checks only that
            // repository is non-null.
            repository.acquire(RepositoryMapper.Modules.EXCHANGE_BACKUP, this.backupId);
            this.nodeDetails = RepositoryUtil.getMetaRepositoryDetails(this.repositoryId);
            this.backupDataPath = new File(RepositoryUtil.getRepositoryRoot(this.repositoryId), "exchangedata" + File.separator + this.backupId);
            // The folder is accepted if it already exists or can be created; the message is a
            // resource key, not text.
            if (!this.backupDataPath.isDirectory() && !this.backupDataPath.mkdirs()) {
                throw new Exception("rmp.exchange.es.connect_repository_failed");
            }
            this.treeIndexName = O365Constants.MAIL_BOX_TREE_PREFIX + this.backupId + "_" + ESIndexUtil.getVersionId(this.backupId, 0);
            this.contentIndexName = O365Constants.MAIL_BOX_CONTENT_PREFIX + this.backupId + "_" + ESIndexUtil.getVersionId(this.backupId, 1);
            // From here treeDataDumper is non-null, which the catch uses to tell an early failure
            // from a later one.
            this.treeDataDumper = new ESIndexer("Tree-" + this.backupIdentifier);
            this.contentDataDumper = new ESIndexer("Content-" + this.backupIdentifier);

            JSONArray mailboxes = O365BackupServer.getConfiguredMailboxes(this.backupId);
            // The elapsed time is in whole seconds by integer division: 90500 ms since start gives
            // 90.
            O365BackupUtil.updateSteps(this.backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_mailboxes_enumerated").put(String.valueOf(mailboxes.length())),
                    (System.currentTimeMillis() - startTime.getTime()) / 1000, O365Constants.MAILBOXES_ENUMERATED_STEP, null, 0L, 0L, startTime.getTime());
            O365Account account = O365AccountManager.getCollectionManager().getO365tAccountObject(this.accountID);
            if (account == null) {
                throw new Exception("rmp.o365.configuration.account_not_found");
            }
            JSONArray excludedFolders = new JSONArray(this.backupDetails.optString("EXCLUDED_FOLDER_IDS", "[]"));
            // The pool gets at least one thread, even when the configured size is zero or
            // negative.
            FolderThreadPool pool = new FolderThreadPool(Math.max(1, O365Constants.MAILBOX_THREAD_POOL_SIZE.get()));
            // Submission stops once stopped is set; mailboxes already submitted are stopped
            // through stop().
            for (int i = 0; i < mailboxes.length() && !this.stopped; i++) {
                JSONObject mailbox = mailboxes.getJSONObject(i);
                MailboxBackupThread thread = new MailboxBackupThread(this, account, mailbox, excludedFolders);
                synchronized (this.mailboxThreads) {
                    this.mailboxThreads.add(thread);
                }
                // Marks the mailbox as being backed up by this thread; the tally loop clears the
                // mark after the pool ends.
                MailboxManager.getCollectionManager().setRunning(mailbox.getLong("MAILBOX_ID"), thread);
                pool.runTask(thread);
            }
            // After shutDown no more tasks are accepted; the loop polls once a second and keeps
            // calling terminate while a stop is pending and the pool has not ended.
            pool.shutDown();
            while (!pool.isTerminated()) {
                if (this.stopped) {
                    pool.terminate();
                }
                Thread.sleep(1000);
            }
            RetentionTask retention = new RetentionTask(this.backupId, this.backupDetails, startTime, this);
            // Each mailbox counts exactly once, and failure takes precedence over warnings: a
            // failed mailbox with warnings counts as one failure.
            for (MailboxBackupThread thread : this.mailboxThreads) {
                MailboxManager.getCollectionManager().setRunning(thread.mailboxId, null);
                items += thread.getItemsCount();
                size += thread.getBackupSize();
                if (thread.isFailed()) {
                    failure++;
                } else if (thread.hasWarnings()) {
                    warning++;
                } else {
                    success++;
                }
                // Retention and folder recounts run only for mailboxes that did not fail, and only
                // when the run was not stopped.
                if (!thread.isFailed() && !this.stopped) {
                    retention.deleteOldMailboxItems(thread.mailboxId, thread.guid, thread);
                    thread.updateFolderCounts();
                }
                // Every mailbox's totals are written, including failed ones.
                updateBackupObject(thread);
            }
            this.treeDataDumper.close();
            this.contentDataDumper.close();
            ESIndexer.refreshIndexWithRetry(this.treeIndexName);
            ESIndexer.refreshIndexWithRetry(this.contentIndexName);
            // Stopped overrides everything. With 3 mailboxes: 1 failed and 2 clean gives WARNING,
            // while 3 failed gives FAILED. Zero mailboxes leaves failure and warning at 0, which
            // gives SUCCESSFUL.
            if (this.stopped) {
                status = O365Constants.INTERRUPTED;
            } else if (failure == 0 && warning == 0) {
                status = O365Constants.SUCCESSFUL;
            } else if (success + warning == 0 && mailboxes.length() > 0) {
                status = O365Constants.FAILED;
            } else {
                status = O365Constants.WARNING;
            }
            // An indexing failure only downgrades SUCCESSFUL to WARNING, but it sets the error
            // message whatever the status.
            if (this.treeDataDumper.isFailed() || this.contentDataDumper.isFailed()) {
                status = status == O365Constants.SUCCESSFUL ? O365Constants.WARNING : status;
                errorMessage = "rmp.exchange.es.indexing_failed";
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Backup " + this.backupId + " failed: " + LogWriter.getStackTrace(e));
            errorMessage = String.valueOf(e.getMessage());
            // FAILED_BEFORE_MAILBOX_ENUMERATION covers failures before the indexers were created.
            status = this.treeDataDumper == null ? O365Constants.FAILED_BEFORE_MAILBOX_ENUMERATION : O365Constants.FAILED;
            // The failed step is recorded only when the run's row exists.
            if (this.backupIdentifier > 0) {
                O365BackupUtil.updateSteps(this.backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_backup_failed"),
                        (System.currentTimeMillis() - startTime.getTime()) / 1000, O365Constants.FAILED, errorMessage, 0L, 0L, null);
            }
        } finally {
            if (repository != null) {
                repository.release(RepositoryMapper.Modules.EXCHANGE_BACKUP, this.backupId);
            }
            // The run's row and the schedule are updated only when startOperation succeeded; the
            // schedule gets the start time as LAST_RUN_TIME.
            if (this.backupIdentifier > 0) {
                endOperation(status, errorMessage, items, size, success, failure, warning);
                setScheduleStatus(status, new Timestamp(startTime.getTime()));
            }
            // The running collector is cleared before the lock is released, so a next run that
            // takes the lock sets its own collector afterwards.
            backup.setRunningCollector(null);
            backup.lockRelease();
        }
    }

    /**
     * A run needs a licence for the mailboxes that the backups hold: none beyond the licensed
     * count (-1 is unlimited).
     */
    private void checkLicense() throws Exception {
        // The environment passed depends on whether the product is integrated; an equal count
        // passes. With 50 allowed, 50 licensed mailboxes run and 51 throw, which fails the run
        // after its row was written.
        int allowed = LicenseUtil.licenseSubscriptionCount(GeneralUtil.isRMPIntegratedToOMP() ? Environment.rmp_omp : Environment.office365);
        if (allowed != -1 && MailboxManagerServer.getLicensedMailboxCount(null, -1) > allowed) {
            throw new Exception("rmp.o365.license_management.license_exceeded");
        }
    }

    /**
     * Inserts the run's row as RUNNING with zero counts and returns the BACKUP_IDENTIFIER read
     * back from that row after the add.
     */
    private long startOperation(Date startTime) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("RMPO365BackupOperation");
        row.set("BACKUP_ID", this.backupId);
        row.set("BACKUP_STATUS", O365Constants.RUNNING);
        row.set("START_TIME", new Timestamp(startTime.getTime()));
        row.set("INITIATOR", this.initiator);
        row.set("SUCCESS_COUNT", 0);
        row.set("FAILURE_COUNT", 0);
        row.set("WARNING_COUNT", 0);
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        return (Long) row.get("BACKUP_IDENTIFIER");
    }

    /**
     * Failures are logged, not thrown, so the finally block still goes on to release the lock.
     */
    private void endOperation(int status, String errorMessage, long items, long size, int success, int failure, int warning) {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPO365BackupOperation");
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), this.backupIdentifier, QueryConstants.EQUAL));
            query.setUpdateColumn("BACKUP_STATUS", status);
            query.setUpdateColumn("END_TIME", new Timestamp(System.currentTimeMillis()));
            query.setUpdateColumn("ITEMS_COUNT", items);
            query.setUpdateColumn("BACKUP_SIZE", size);
            query.setUpdateColumn("SUCCESS_COUNT", success);
            query.setUpdateColumn("FAILURE_COUNT", failure);
            query.setUpdateColumn("WARNING_COUNT", warning);
            query.setUpdateColumn("ERROR_MESSAGE", errorMessage);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Run " + this.backupIdentifier + " not recorded: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * LAST_RUN_TIME is written only when given, so the RUNNING update leaves the previous value;
     * errors are logged only.
     */
    private void setScheduleStatus(int status, Timestamp lastRunTime) {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPO365BackupSchedule");
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), this.backupId, QueryConstants.EQUAL));
            query.setUpdateColumn("STATUS", status);
            if (lastRunTime != null) {
                query.setUpdateColumn("LAST_RUN_TIME", lastRunTime);
            }
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Status of backup " + this.backupId + " not recorded: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Updates the row of this backup and mailbox with the thread's totals, not the per-run counts
     * summed in run(); LAST_RUN_TIME is stored in epoch milliseconds.
     */
    private void updateBackupObject(MailboxBackupThread thread) {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPO365BackupObjects");
            query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), this.backupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), thread.mailboxId, QueryConstants.EQUAL)));
            query.setUpdateColumn("LAST_RUN_TIME", System.currentTimeMillis());
            query.setUpdateColumn("ITEMS_COUNT", thread.getTotalItems());
            query.setUpdateColumn("BACKUP_SIZE", thread.getTotalSize());
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Mailbox " + thread.mailboxId + " of backup " + this.backupId + " not recorded: " + LogWriter.getStackTrace(e));
        }
    }
}

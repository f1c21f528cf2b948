package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mailboxes configured in backups while the server runs, with the backup of each that is in
 * progress.
 */
public class MailboxManager {

    private static final MailboxManager INSTANCE = new MailboxManager();

    /** One mailbox: the backups it is in and its running backup, if any. */
    public static class Mailbox {
        private final long mailboxId;
        private final Set<Long> backupIds = ConcurrentHashMap.newKeySet();
        private volatile MailboxBackupThread running;

        Mailbox(long mailboxId) {
            this.mailboxId = mailboxId;
        }

        public long getMailboxId() {
            return this.mailboxId;
        }

        public Set<Long> getBackupIds() {
            return this.backupIds;
        }

        /**
         * Stops the mailbox's backup that is in progress.
         */
        public void deleteOngoingOperations() {
            MailboxBackupThread thread = this.running;
            if (thread != null) {
                thread.stop();
            }
        }
    }

    private final Map<Long, Mailbox> mailboxes = new ConcurrentHashMap<Long, Mailbox>();

    public static MailboxManager getCollectionManager() {
        return INSTANCE;
    }

    private Mailbox getOrAdd(long mailboxId) {
        return this.mailboxes.computeIfAbsent(mailboxId, Mailbox::new);
    }

    /**
     * Registers the mailboxes configured in the backup; with replace, mailboxes no longer in it
     * are removed from it.
     */
    public void registerAllMailboxes(Long backupId, boolean replace) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL));
            Set<Long> configured = ConcurrentHashMap.newKeySet();
            for (Iterator<?> rows = CommonUtil.getPersistence().get("RMPO365BackupObjects", criteria).getRows("RMPO365BackupObjects"); rows.hasNext();) {
                long mailboxId = (Long) ((Row) rows.next()).get("MAILBOX_ID");
                configured.add(mailboxId);
                getOrAdd(mailboxId).backupIds.add(backupId);
            }
            if (replace) {
                for (Mailbox mailbox : this.mailboxes.values()) {
                    if (!configured.contains(mailbox.mailboxId)) {
                        mailbox.backupIds.remove(backupId);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in registerAllMailboxes: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Null when the mailbox is in no registered backup.
     */
    public Mailbox getMailbox(Long mailboxId) {
        return this.mailboxes.get(mailboxId);
    }

    /**
     * Records the mailbox's backup in progress (null when it ended).
     */
    public void setRunning(long mailboxId, MailboxBackupThread thread) {
        getOrAdd(mailboxId).running = thread;
    }
}

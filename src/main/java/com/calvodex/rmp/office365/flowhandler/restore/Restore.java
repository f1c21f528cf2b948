/*
 * Holds a restore's id and its mailbox ids, plus two fields that change while it runs. The account
 * id stays -1 until RestoreCollector sets it. The stop flag is set by stop and polled by the
 * restore loop. Both are volatile so that a write made on one thread is seen on another.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import org.json.JSONArray;

/**
 * One restore while the server runs: its mailboxes and whether it was asked to stop.
 */
public class Restore {

    private final long restoreId;
    private final JSONArray mailboxIds;
    private volatile long accountId = -1;
    private volatile boolean stopped = false;

    public Restore(long restoreId, JSONArray mailboxIds) {
        this.restoreId = restoreId;
        this.mailboxIds = mailboxIds;
    }

    public long getRestoreId() {
        return this.restoreId;
    }

    public JSONArray getMailboxIds() {
        return this.mailboxIds;
    }

    public long getAccountId() {
        return this.accountId;
    }

    void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void stop() {
        this.stopped = true;
    }
}

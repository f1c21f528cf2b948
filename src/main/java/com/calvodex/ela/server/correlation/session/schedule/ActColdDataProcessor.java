/*
 * Runs as a task engine task and does nothing on the admin server. Every other run first clears
 * stale entries of the history cache, before the retention check, so the cache is cleared even
 * when data is kept for ever. It then turns the retention period into a cut-off time, gathers the
 * archived table names of each table set ended before that time and drops them in one call. Any
 * failure while gathering or dropping is logged and the run still ends normally.
 */
package com.calvodex.ela.server.correlation.session.schedule;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.session.auditdata.ActivityArchivedData;
import com.calvodex.ela.server.correlation.session.data.cache.ActivityHistoryDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes session activity data past the correlation retention period: the archived activity
 * tables created before the cut-off, and stale entries of the history cache.
 */
public class ActColdDataProcessor implements Task {

    private static final Logger LOGGER = Logger.getLogger(ActColdDataProcessor.class.getName());
    /**
     * Keys looked up in each table-set map; the map's value, not the key, is the name of the
     * archived table to drop.
     */
    private static final String[] ARCHIVED_TABLES = {"ActivityHistory", "ActivityInitiatorDocID", "ActivityEndDocID", "WinActivityLinkInfo", "WindowsActivityStatus"};

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            return;
        }
        ActivityHistoryDataHandler.getInstance().wipeHistory();
        int days = CorrConfigInfo.getRetentionPeriod();
        // -1 keeps the data for ever.
        if (days == -1) {
            return;
        }
        // For example, a 30-day period gives a cut-off of now minus 2,592,000,000 ms.
        long cutOff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        try {
            List<String> tablesToBeDeleted = new ArrayList<>();
            for (Map<String, Object> tableSet : ActivityArchivedData.get().getArchivedTablesInfoFromEnd(cutOff)) {
                for (String table : ARCHIVED_TABLES) {
                    Object archivedTable = tableSet.get(table);
                    // A table set may lack some of these tables; absent or null entries are
                    // skipped.
                    if (archivedTable != null) {
                        tablesToBeDeleted.add(archivedTable.toString());
                    }
                }
            }
            // The archive adapter is called only when at least one table was found, and then once
            // for all of them.
            if (!tablesToBeDeleted.isEmpty()) {
                RelationalAPI.getInstance().getArchiveAdapter().deleteArchiveTable(tablesToBeDeleted);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to remove the archived activity tables", exp);
        }
    }

    /**
     * The task holds no state between runs, so there is nothing to stop.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}

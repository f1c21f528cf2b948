/*
 * Clears the managed server's stored sync progress so that the next sync with the admin server
 * starts over. The cruncher pointer in ASTableSyncInfo and in memory is set to 0, ISSYNCED in
 * HostDetails is set to 0 through a query with no criteria added, queued update and delete queries
 * are cleared, and both property holders are reloaded.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.distributed.DistributedSystemConstants.RequestFrom;
import com.calvodex.ela.server.distributed.DistributedSystemException.InvalidCaseException;
import com.calvodex.ela.server.distributed.DistributedSystemUtil.ManagedServerUtil;

import java.util.logging.Level;

import static com.calvodex.ela.server.distributed.DistributedSystemProperties.LOGGER;
import static com.calvodex.ela.server.distributed.DistributedSystemUtil.log;

public class ManagedServerSyncStateReset {

    /**
     * Runs the steps in order and stops at the first exception, returning false; steps already
     * done are not rolled back here. It returns true only when every step has completed.
     */
    public static boolean resetSyncStatus(final RequestFrom requestFrom) {
        try {
            LOGGER.log(Level.INFO, "ManagedServerSyncStateReset.resetSyncStatus : requestFrom = " + requestFrom);
            resetCruncherPointer();
            resetHostDetailsIsSynced();
            resetUpdateDeleteSQLs();
            DistributedSystemProperties.reinitialize();
            AdminServerProperties.reinitialize();
            return true;
        } catch (Exception exception) {
            log(exception);
            return false;
        }
    }

    /**
     * The table is updated before the in-memory pointer, so if the update throws, the memory value
     * is left unchanged.
     */
    private static void resetCruncherPointer() throws DataAccessException {
        final UpdateQuery updateQuery = new UpdateQueryImpl("ASTableSyncInfo");
        updateQuery.setUpdateColumn("CRUNCHER_POINTER", 0L);
        LOGGER.log(Level.FINE, "resetCruncherPointer : updateQuery = {0}", updateQuery.toString());
        DataAccess.update(updateQuery);
        ManagedServerSyncHandler.resetCruncherPointerInMemory();
    }

    private static void resetHostDetailsIsSynced() throws DataAccessException {
        final UpdateQuery updateQuery = new UpdateQueryImpl("HostDetails");
        updateQuery.setUpdateColumn("ISSYNCED", 0);
        LOGGER.log(Level.FINE, "resetHostDetailsIsSynced : updateQuery = {0}", updateQuery.toString());
        DataAccess.update(updateQuery);
    }

    private static void resetUpdateDeleteSQLs() throws DataAccessException, InvalidCaseException {
        ManagedServerUtil.clearDeleteUpdateQueries(3);
        LOGGER.log(Level.FINE, "resetUpdateDeleteSQLs done");
    }

    private static void resetAdSyncstate() throws DataAccessException {
        final DeleteQuery query = new DeleteQueryImpl("ADSADSYNCHRONIZATION");
        PersistenceDBUtil.getPersistence().delete(query);
    }
}

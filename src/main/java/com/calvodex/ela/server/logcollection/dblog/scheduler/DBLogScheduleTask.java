/*
 * Scheduled collector that runs one database-log collection job on the calling thread. begin
 * resolves the configuration id behind the schedule's base query and runs it at once through
 * immediateExecute. That method picks the router class stored for the configuration's connection,
 * asks it for a QueryProcessor and lets the processor run with the router. Any exception ends the
 * run with only an info log. isValid always reports true and stop does nothing, so the task
 * carries no state beyond the inherited schedule id.
 */
package com.calvodex.ela.server.logcollection.dblog.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logcollection.logcollector.jdk.BaseJDKLCollector;
import com.calvodex.itsf.common.logcollection.dblog.dblogRoutes.DBLogClassRouter;
import com.calvodex.itsf.common.logcollection.dblog.processor.QueryProcessor;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.util.logging.Logger;

public class DBLogScheduleTask extends BaseJDKLCollector {

    private static final Logger LOGGER = Logger.getLogger(QueryProcessor.class.getName());

    @Override
    public void begin() throws Exception {
        // Without a schedule id nothing runs and begin returns quietly.
        if (scheduleID != null) {
            immediateExecute(getConfigurationId(super.getBaseQuery()));
        }
    }

    public void immediateExecute(Long configurationID) {
        try {
            LOGGER.info("Adding " + configurationID + " to DBLog processing");
            DBLogClassRouter dbLogClassRouter = DBLogUtil.getDBClassType(DBLogUtil.getRoutingClassFromDB(DBLogUtil.getConnectionId(configurationID)));
            // These asserts act only when assertions are enabled; otherwise a null leads to a
            // NullPointerException that the catch below logs.
            assert dbLogClassRouter != null : "dbLogClassRouter is NULL";
            QueryProcessor queryProcessor = dbLogClassRouter.getProcessorInstance(configurationID);
            assert queryProcessor != null : "queryProcessor is NULL";
            queryProcessor.process(dbLogClassRouter);
            LOGGER.info("Removing " + configurationID + "from process after completion");
        } catch (Exception ex) {
            LOGGER.info("Removing " + configurationID + " after error occurred at" + ex);
        }
    }

    private long getConfigurationId(SelectQuery baseQuery) throws DataAccessException {

        // Joins the stored config on COLLECTION_CONFIG_ID so the base query's collection yields
        // its DBLogStoreConfig row.
        baseQuery.addJoin(new Join("ELAConfiguredLogCollection", "DBLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
        baseQuery.addSelectColumn(Column.getColumn("DBLogStoreConfig", "*"));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(baseQuery);
        // With no DataObject the id is 0, which begin then passes on as the configuration id.
        if (dataObject != null) {
            Row configuredCollectionRow = dataObject.getRow("DBLogStoreConfig");
            return (Long) configuredCollectionRow.get("CONFIGURATION_ID");
        }

        return 0;

    }

    @Override
    public boolean isValid() throws Exception {
        return true;
    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    public Long getScheduleId() throws Exception {
        return scheduleID;
    }
}

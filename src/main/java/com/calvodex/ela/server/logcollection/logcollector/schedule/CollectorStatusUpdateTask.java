/*
 * Runs as a scheduled task that, on any server other than the admin server, checks how long each
 * remote native log collector has gone without syncing and moves its status to NEEDSYNC or
 * AGENT_NOT_COMMUNICATING. It loads every matching collector together with its extended-info row
 * into one DataObject and changes status rows in memory. It saves them in a single update, then
 * validates the AWS data sources. Any exception is logged and the task returns normally.
 */
package com.calvodex.ela.server.logcollection.logcollector.schedule;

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
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectorStatusUpdateTask implements Task {
	public static final Logger LOGGER = Logger.getLogger(CollectorStatusUpdateTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		if(!ServerDetailsBean.getInstance().isAdminServer()){
			try {
				// The time is taken once, so every collector in this run is measured against the
				// same instant.
				final long currentTime = System.currentTimeMillis();

				SelectQuery sq = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
				sq.addJoin(new Join("ELALogCollectors", "ELALogCollectorExtndInfo", new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, 2));
				// Only collectors whose TYPE_ID matches the remote native collector type id are
				// loaded.
				Criteria typeCri = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0);
				sq.setCriteria(typeCri);
				sq.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
				sq.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "*"));

				DataObject  lcdo = PersistenceDBUtil.getPersistence().get(sq);

				// The loop walks the extended-info rows and fetches the joined collector row for
				// each, so a collector without an extended-info row is never examined.
				Iterator rows =  lcdo.getRows("ELALogCollectorExtndInfo");

				while(rows.hasNext()){
					Row lcExtndRow = (Row) rows.next();
					Row lcfRow = lcdo.getRow("ELALogCollectors", lcExtndRow);

					// SYNC_INTERVAL is multiplied by 1000 below against millisecond times, so it
					// is held in seconds; a null value falls back to the default interval.
					Long syncInterval = (Long) lcExtndRow.get("SYNC_INTERVAL");

					if(syncInterval == null) {
						syncInterval = LCCommonDataProvider.getDefSyncInterval();
					}

					Long lastSyncTime = (Long) lcExtndRow.get("LAST_SYNC_TIME");

					// A collector with no LAST_SYNC_TIME has never synced, so it is skipped and
					// keeps its current status.
					if(lastSyncTime == null){
						continue;
					}

					// The switch uses the status read from the row, so a collector moved to
					// NEEDSYNC in this run is not checked for the twelve-interval limit until a
					// later run.
					LCStatus status = LCStatus.getLogCollectorStatus((Integer) lcfRow.get("STATUS"));
                    switch (status) {
                        case RUNNING:
                        case APPROVED:
                        case START_MANUAL:
                        case STARTACTIONSCHEDULED:
                        case STARTING:
                        case STOP_MANUAL:
                        case STOPACTIONSTARTED:
                        case STOPSCHEDULED:
                        case RESTART_MANUAL:
                        case RESTARTACTIONSTARTED:
                        case RESTARTACTIONSCHEDULED:
                            // three missed sync intervals mark the collector as needing sync
                            if (currentTime >= (lastSyncTime + 3 * syncInterval * 1000)) {
                                // Example: with a 300 s interval and a last sync at time T, the
                                // status changes once now is at least T + 900000 ms, i.e. 15
                                // minutes.
                                status = LCStatus.NEEDSYNC;
                                lcfRow.set("STATUS", status.getStatus());
                                // updateRow only changes the in-memory DataObject; the change is
                                // written by the single update after the loop.
                                lcdo.updateRow(lcfRow);
                            }
                            break;
                        case NEEDSYNC:
                            // twelve missed sync intervals mark the agent as not communicating
                            if (currentTime >= (lastSyncTime + 12 * syncInterval * 1000)) {
                                // Example: with a 300 s interval, this happens once now is at
                                // least T + 3600000 ms, i.e. 60 minutes after the last sync.
                                status = LCStatus.AGENT_NOT_COMMUNICATING;
                                lcfRow.set("STATUS", status.getStatus());
                                lcdo.updateRow(lcfRow);
                            }
                            break;
                    }

				}
				// All changed rows are saved together; if the loop throws, none of this run's
				// status changes are saved.
				PersistenceDBUtil.getPersistence().update(lcdo);
				LOGGER.log(Level.INFO, "Running AWS Status check");
				// The AWS check loads its own DataObject of hosts whose HostDetails TYPE is the
				// AWS category name, replacing the collector data already saved.
				Criteria awsCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.AWS.getCategoryName(), 0);
				lcdo = LogCollectorHandler.getLogCollectionDO(awsCriteria);
				AWSDataSourceHandler.validateDataSource(lcdo);
				LOGGER.log(Level.INFO, "AWS Status check Completed");
			} catch (Exception e) {
				// The exception is logged and swallowed, so the scheduler never sees a
				// TaskExecutionException; a failure in the collector pass also skips the AWS
				// check.
				LOGGER.log(Level.SEVERE, "Exception while CollectorStatusUpdateTask execution.", e);
			}
		}

	}

	/**
	 * Stopping needs no cleanup, because the task holds no state between runs.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}

}

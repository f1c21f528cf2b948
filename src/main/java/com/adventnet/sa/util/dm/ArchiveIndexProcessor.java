/*
 * Unloads archives that were loaded back once they pass a loaded-archive retention period.
 * executeProcess first refreshes the archive data-available time, then builds an ArchiveLoader
 * criteria on LOAD_END_TIME. On an admin server one centralized retention applies to every row;
 * otherwise a cutoff is worked out per row of Hosts and joined with that host's HOST_ID. Each
 * criteria goes to unloadArchives, which keeps only rows whose status is loaded and passes each
 * row's reference ID, load type and table name to ArchiveLoadExecutor.
 */
package com.adventnet.sa.util.dm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.dm.DMProcessConfig;
import com.adventnet.la.util.dm.DMProcessHandler;
import com.adventnet.la.util.dm.DMTask;
import com.adventnet.la.util.dm.DMTaskConfig;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.archive.scheduler.ArchiveScheduler;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.sql.Statement;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveIndexProcessor extends DMProcessHandler{

    private static final Logger LOGGER = Logger.getLogger(ArchiveIndexProcessor.class.getName());
	DMProcessConfig dmProcessConfig = null;
	DMTaskConfig dmTaskConfig = null;
	DMTask dmTask = null;

	@Override
	public void setConfig(DMProcessConfig config,DMTaskConfig taskConfig,DMTask task) {
		this.dmProcessConfig = config;
		this.dmTaskConfig = taskConfig;
		this.dmTask = task;
		super.setConfig(config, taskConfig, task);
	}

	public void executeProcess(Statement statement) {
		LOGGER.log(Level.INFO,"Updating index time and last retention occurred time to archive");
		// This runs outside the try block, so an exception here leaves the method instead of being
		// logged as a warning.
		ArchiveScheduler.getInstance().updateDataAvailableTime(true);
		try {
			if(ServerDetailsBean.getInstance().isAdminServer()) {
				long loadedRetentionTime = Container.getCentralizedConfig().getLoadedArchiveRetentionTime();
				String loadedRetentionMode = Container.getCentralizedConfig().getLoadedArchiveRetentionMode();
				// The cutoff is today's calendar time minus the retention length in milliseconds.
				// For example, if the time and mode convert to 604,800,000 ms, the cutoff is that
				// much before todayCal.
				Long calcLoadedRetentionTime = ArchiveUtil.todayCal().getTimeInMillis() - ArchiveUtil.getTimeInMillis(loadedRetentionTime,loadedRetentionMode);
				// LOAD_END_TIME is compared with the cutoff using operator code 6, the same code
				// the per-host branch uses.
				Criteria loadedRetentionCriteria = new Criteria(new Column("ArchiveLoader","LOAD_END_TIME"),calcLoadedRetentionTime,6);
				unloadArchives(loadedRetentionCriteria);
			} else {
				// On a non-admin server each host has its own configuration, so a separate cutoff
				// is computed for each host row.
				DataObject hostDO = ArchiveUtil.getDOForTable("Hosts");
				Iterator hostIterator = hostDO.getRows("Hosts");
				while(hostIterator.hasNext()) {
					Row hostRow = (Row)hostIterator.next();
					Long hostID = (Long) hostRow.get("HOST_ID");
					Long calcLoadedRetentionTime = getCalcLoadedRetentionTime(hostID);
					// New Criteria objects are built on every pass, so no host's filter carries
					// over into the next host's query.
					Criteria hostIDCriteria = new Criteria(new Column("ArchiveLoader","HOST_ID"),hostID,0);
					Criteria loadedRetentionCriteria = new Criteria(new Column("ArchiveLoader","LOAD_END_TIME"),calcLoadedRetentionTime,6);
					loadedRetentionCriteria.and(hostIDCriteria);
					unloadArchives(loadedRetentionCriteria);
				}
			}
		} catch (Exception e) {
			// Any exception, including one raised for a single host, ends the loop for the
			// remaining hosts and is only logged.
			LOGGER.log(Level.WARNING,"Exception in loaded archive retention process- {0}",e.toString());
		}
	}

	/**
	 * Looks up this host's configuration and applies the same today-minus-retention formula as the
	 * admin branch. If the lookup yields no configuration, the resulting exception reaches the
	 * catch in executeProcess.
	 */
	private Long getCalcLoadedRetentionTime(Long hostID) {
		ArchiveConfiguration config = Container.getConfigForHost(hostID);
		long loadedRetentionTime = config.getLoadedArchiveRetentionTime();
		String loadedRetentionMode = config.getLoadedArchiveRetentionMode();
		return ArchiveUtil.todayCal().getTimeInMillis() - ArchiveUtil.getTimeInMillis(loadedRetentionTime,loadedRetentionMode);
	}

	private void unloadArchives(Criteria loadedRetentionTimeCriteria) throws DataAccessException {
		// Only rows still marked as loaded are picked, so archives that were already unloaded are
		// not unloaded a second time.
		Criteria loadedCriteria = new Criteria(Column.getColumn("ArchiveLoader","LOAD_STATUS"),ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADED,0);
		loadedRetentionTimeCriteria.and(loadedCriteria);
		// When no rows match, the loop below does nothing.
		DataObject archiveToUnloadDO = PersistenceDBUtil.getPersistence().get("ArchiveLoader",loadedRetentionTimeCriteria);
		Iterator loadedFilesIterator = archiveToUnloadDO.getRows("ArchiveLoader");
		while(loadedFilesIterator.hasNext()) {
			Row row = (Row) loadedFilesIterator.next();
			Long loadType = (Long)row.get("LOAD_TYPE");
			String tableName = (String)row.get("TABLE_NAME");
			Long referenceID = (Long) row.get("REF_ID");
			// Rows are unloaded one at a time. An exception from one row stops the rest of this
			// batch and propagates to executeProcess.
			ArchiveLoadExecutor.unloadArchiveData(referenceID,loadType,tableName);
		}
	}
}

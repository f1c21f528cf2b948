/*
 * Finds the lowest log file index among the last event ids the subscribing products have read. It
 * then has the log handler delete every file below that index, so only files that all subscribers
 * have passed are removed.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes the event log files that every subscribing product has read past. A product that has
 * read nothing yet ("0") keeps the whole log.
 */
public class DBSyncLogClearance implements Task {

	private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			List<String> distributedEventIds = DBSyncModulesContainer.getDistributedEventIdList();
			// This stays MAX_VALUE only when there are no subscribers, and then nothing is
			// deleted.
			int oldestIndexInUse = Integer.MAX_VALUE;
			for (String eventId : distributedEventIds) {
				if (eventId == null || "0".equals(eventId)) {
					return;
				}
				// For example, ids "120,3" and "95,2" give 2, so files with index 0 and 1 are
				// deleted. An id without a comma gives 0, which keeps every file.
				oldestIndexInUse = Math.min(oldestIndexInUse, DBSyncLogHandler.indexOf(eventId));
			}
			if (oldestIndexInUse == Integer.MAX_VALUE) {
				return;
			}
			int deleted = DBSyncLogHandler.deleteFilesBefore(oldestIndexInUse);
			OUT.log(Level.INFO, "DB sync log clearance removed {0} file(s)", deleted);
		} catch (Exception e) {
			// Failures are logged at INFO and swallowed, so the task never fails.
			OUT.log(Level.INFO, "DB sync log clearance failed", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}

/*
 * A task-engine task that starts scheduled MySQL log collection. On each run it takes the schedule
 * ID from the task context and fetches the MySQLServers row and its ELAConfiguredLogFormats row,
 * filtered by that schedule ID and a monitoring-interval criterion. If no row matches, or the
 * server's LAST_COLLECTION_STATUS is 0, the run only logs and stops. Otherwise that server's
 * SERVER_ID is queued for collection through MySQLCollectionManager.
 */
package com.calvodex.ela.server.application.mysqlserver.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.application.mysqlserver.collection.MySQLCollectionManager;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLScheduler implements Task {

    public static final Logger LOGGER = Logger.getLogger(MySQLScheduler.class.getName());
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Long scheduleId = taskContext.getScheduleID();
            executeSchedule(scheduleId);
        } catch (Exception e) {
            // Every exception, including DataAccessException from the lookup, is printed and
            // swallowed. The task engine therefore never receives a TaskExecutionException from
            // this task.
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {


    }

    public void executeSchedule(Long scheduleId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SCHEDULE_ID"), scheduleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("MySQLServers", "MONITORING_INTERVAL"), null, 1));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{"MySQLServers", "ELAConfiguredLogFormats"}), criteria);
        if (dataObject == null || dataObject.isEmpty()) {
            LOGGER.log(Level.INFO, "No valid MySQL server found for scheduled ID {0}", scheduleId);
            return;
        }
        // getRow returns a single row. If several servers share this schedule ID, only that first
        // one is checked and queued.
        Row mysqlRow = dataObject.getRow("MySQLServers");
        // The cast unboxes the column value. A null LAST_COLLECTION_STATUS throws a
        // NullPointerException, which executeTask catches and prints.
        int status = (Integer) mysqlRow.get("LAST_COLLECTION_STATUS");
        if (status == 0) {
            LOGGER.log(Level.INFO, "Scheduled log collection skipped for scheduleId {0} as the associated MySQLServer is null/disabled", scheduleId);
            return;
        }
        MySQLCollectionManager.getInstance().addScheduleForCollection((Long) dataObject.getFirstRow("MySQLServers").get("SERVER_ID"));
    }
}

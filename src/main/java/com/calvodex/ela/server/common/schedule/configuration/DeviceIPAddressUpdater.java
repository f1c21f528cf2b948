/*
 * Scheduled task that reads the NODE_INFO_ID of each network node row matching the
 * IS_REFRESHENABLED criterion and hands each ID to the shared DeviceIPMonitor instance.
 * executeTask wraps that single pass with start and end log lines. stopTask is empty, so it cannot
 * interrupt a pass.
 */
package com.calvodex.ela.server.common.schedule.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.logsource.device.monitors.DeviceIPMonitor;

import java.util.Iterator;
import java.util.logging.Logger;

public class DeviceIPAddressUpdater implements Task {

    private static final Logger LOGGER = Logger.getLogger(DeviceIPAddressUpdater.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.info("Daily Ip update Called at " + System.currentTimeMillis());
        this.performChangesOnDevices();
        LOGGER.info("Daily Ip update Completed at " + System.currentTimeMillis());
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    private void performChangesOnDevices() {
        Table table = Table.getTable("ELANetworkNodeInfo");
        SelectQuery query = new SelectQueryImpl(table);
        query.addSelectColumn(Column.getColumn(table.getTableName(), "NODE_INFO_ID"));
        // Only rows passing this criterion on IS_REFRESHENABLED are read, and the query selects
        // just the ID column, which is all the loop needs.
        Criteria crit = new Criteria(Column.getColumn("ELANetworkNodeInfo", "IS_REFRESHENABLED"), true, 0);
        query.setCriteria(crit);
        try {
            DeviceIPMonitor instance = DeviceIPMonitor.getInstance();
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            Iterator<?> itr = dobj.getRows(table.getTableName());
            // Any exception is printed and swallowed, such as a failed query or an ID that is not
            // a Long. IDs added before the failure stay with the monitor, and executeTask still
            // logs completion.
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                instance.add((Long) row.get("NODE_INFO_ID"));
            }
            LOGGER.info("Total Devices " + dobj.size(table.getTableName()));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}

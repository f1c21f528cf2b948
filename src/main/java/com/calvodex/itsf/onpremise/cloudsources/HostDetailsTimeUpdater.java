/*
 * A scheduled task that first asks AWSDataSourceHandler to enable CloudTrail data sources whose
 * last collection status is the custom status. It then copies the newest scan and message times
 * from each AWS host's log collection rows onto that host's HostDetails row. Each time is the
 * larger of the database value and the one held in the shared static map for that host. A failure
 * in the first step is logged and does not stop the second, and all changed rows are written in a
 * single DataAccess.update call.
 */
package com.calvodex.itsf.onpremise.cloudsources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HostDetailsTimeUpdater implements Task {
    private static final Logger LOGGER = Logger.getLogger(HostDetailsTimeUpdater.class.getName());
    /**
     * Static map from host id to a JSON object with optional lastScanTime and lastMsgTime entries,
     * shared by every instance of the task; it is only read here.
     */
    public static final HashMap<Long,JSONObject> HOST_DETAILS_TIME_MAP =  new HashMap<>();


    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Criteria cr = new Criteria(Column.getColumn("ELAConfiguredLogCollection","LAST_COLLECTION_STATUS"),LogCollectionStatus.CUSTOM_STATUS.getStatus(),0);
            AWSDataSourceHandler.enableOrDisableDataSources(LogFormats.AWS_CLOUD_TRAIL, cr,true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while enabling the disabled AWS SQS data sources.", e);
        }
        try
        {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
            selectQuery.addJoin(new Join(Table.getTable("Hosts"),Table.getTable("HostDetails"), new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 1));
            selectQuery.addJoin(new Join("Hosts","ELAConfiguredLogFormats",new String[]{"HOST_ID"},new String[]{"DEVICE_ID"}, 2));
            selectQuery.addJoin(new Join("ELAConfiguredLogFormats","ELAConfiguredLogCollection",new String[]{"FORMAT_CONFIG_ID"},new String[]{"FORMAT_CONFIG_ID"}, 2));

            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
            // Only hosts whose HostDetails TYPE equals the AWS category name are loaded, together
            // with their formats and collection rows.
            selectQuery.setCriteria(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.AWS.getCategoryName(), 0));

            DataObject dataObject =  DataAccess.get(selectQuery);
            Iterator<?> rowIte = dataObject.getRows("HostDetails");
            while (rowIte.hasNext()){
                Row detailsRow = (Row) rowIte.next();
                // The cast unboxes HOST_ID, so a null id would throw and end the whole loop.
                long hostId = (long) detailsRow.get("HOST_ID");
                Criteria hostCri = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"),hostId,0);
                // Sorting descending makes the first matching row the one with the latest
                // LAST_SCAN_TIME; the sort is redone for every host because the later
                // LAST_MSG_TIME sort changes the order. If a host has no collection row, next()
                // throws and the update at the end is not reached.
                dataObject.sortRows("ELAConfiguredLogCollection",new SortColumn[]{new SortColumn("ELAConfiguredLogCollection","LAST_SCAN_TIME",false)});
                Row logStoreRow = (Row) dataObject.getRows("ELAConfiguredLogCollection", hostCri).next();
                // A null time counts as 0, which later means that field is not written.
                long lastScanTime = logStoreRow.get("LAST_SCAN_TIME")==null?0L:(long) logStoreRow.get("LAST_SCAN_TIME");
                dataObject.sortRows("ELAConfiguredLogCollection",new SortColumn[]{new SortColumn("ELAConfiguredLogCollection","LAST_MSG_TIME",false)});
                logStoreRow = (Row) dataObject.getRows("ELAConfiguredLogCollection", hostCri).next();
                long lastMsgTime = logStoreRow.get("LAST_MSG_TIME")==null?0L:(long) logStoreRow.get("LAST_MSG_TIME");
                JSONObject timeMap = HOST_DETAILS_TIME_MAP.get(hostId);
                if (timeMap!=null)
                {
                    // Taking the maximum keeps the newer value. For example, a database time of
                    // 1000 and a map time of 1500 give 1500.
                    lastScanTime=Math.max(lastScanTime,timeMap.optLong("lastScanTime",0L));
                    lastMsgTime = Math.max(lastMsgTime,timeMap.optLong("lastMsgTime",0L));
                }
                // The row changes only when a nonzero scan time exists, and the message time is
                // set only when it is also nonzero, so a zero never overwrites a stored time.
                if (lastScanTime!=0L)
                {
                    detailsRow.set("LAST_SCAN_TIME",lastScanTime);
                    if (lastMsgTime!=0L)
                    {
                        detailsRow.set("LAST_MSG_TIME",lastMsgTime);
                    }
                    dataObject.updateRow(detailsRow);
                }
            }
            DataAccess.update(dataObject);
        }
        catch(Exception e){
            // Errors are only printed, and the scheduler sees the task as completed normally.
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}

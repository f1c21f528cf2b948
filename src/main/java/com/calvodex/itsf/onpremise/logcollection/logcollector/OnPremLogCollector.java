/*
 * Runs as a scheduled task that starts every log collector mapped to one configured log collection
 * schedule. It loads the schedule's data object and builds one JSON parameter object from its host
 * and collection rows. That same object and one credentials manager are then handed to each
 * collector in turn. Each collector class is created reflectively from its mapping row and runs
 * only when its preActions call accepts the schedule.
 */
package com.calvodex.itsf.onpremise.logcollection.logcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.logcollection.logcollector.jdk.BaseJDKLCollector;
import com.calvodex.itsf.common.logcollection.logcollector.jdk.JDKCommonCollector;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremLogCollector implements Task {
    private static final Logger LOGGER = Logger.getLogger(OnPremLogCollector.class.getName());

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        JSONObject taskParams=new JSONObject();
        Long scheduleId = taskContext.getScheduleID();

        try {
            // Loads every row for this schedule into one data object. The getFirstRow and getRows
            // calls below expect the Hosts, ELAConfiguredLogCollection, HostDetails and mapping
            // tables to be in it. When a needed row is absent, the following get fails and the run
            // ends through the catch below.
            DataObject scheduleData = LogCollectorHandler.getLogCollectionDO(new Criteria(Column.getColumn("ITSConfiguredLogCollectionSchedules", "SCHEDULE_ID"),
                    scheduleId, 0));
            String hostId=scheduleData.getFirstRow("Hosts").get("HOST_ID").toString();

            taskParams.put("hostId", hostId);
            taskParams.put("displayName", scheduleData.getFirstRow("Hosts").get("DISPLAY_NAME"));
            taskParams.put("collectionConfigId", scheduleData.getFirstRow("ELAConfiguredLogCollection").get("COLLECTION_CONFIG_ID"));
            // The start time is taken once, so every collector in this run sees the same value.
            long scheduleStartTimeInMillis = System.currentTimeMillis();
            taskParams.put("scheduleStartTimeInMillis", scheduleStartTimeInMillis);

            Iterator<?> logcollectors = scheduleData.getRows("ITSLogFormatToLogCollectorMapping");
            String deviceType = scheduleData.getFirstRow("HostDetails").get("TYPE").toString();

            // One credentials manager is built from the host ID and device type and shared by all
            // collectors of the schedule.
            CloudAccountCredentialsManager credentialsManager = CloudAccountCredentialsManager.getCloudAccountCredentialsManager(hostId,deviceType);

            while (logcollectors.hasNext()) {
                Row row = (Row) logcollectors.next();
                // The class name comes from the mapping row, and the two collector class names are
                // passed to forName with it. The instance is cast to JDKCommonCollector, so a
                // class of any other type fails the cast and ends the run.
                WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
                reflectionHandler.forName(row.get("LOGCOLLECTOR_CLASS").toString(), BaseJDKLCollector.class.getName(),JDKCommonCollector.class.getName());
                JDKCommonCollector jdkCollector=(JDKCommonCollector)reflectionHandler.newInstance();

                // Every collector receives the same taskParams object, so anything preActions or
                // execute puts into it is visible to the collectors after it. The credentials
                // manager is set only after preActions returns true.
                if(jdkCollector.preActions(scheduleId,scheduleData,taskParams) ){
                    jdkCollector.setCredentialsManager(credentialsManager);
                    jdkCollector.execute(taskParams);
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining collectors of this run and is only logged at
            // warning level. The task itself is not failed.
            LOGGER.warning("Exception occurred while starting log collection schedule : " + e);
        }

    }
    
    /**
     * Does nothing, so a collection already in progress keeps running.
     */
    public void stopTask() throws TaskExecutionException {
    	
    }
}

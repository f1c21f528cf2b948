/*
 * Runs a scheduled discovery for the schedule that fired this task. It loads the
 * ELADiscoveryScheduleConfig and ELADiscoveryCriteriaConfig tables in one call, filtered by the
 * task's schedule ID. It then reads TYPE_ID from the first schedule row and passes the whole
 * DataObject on to ScheduledDiscoveryHandler.
 */
package com.calvodex.ela.server.common.schedule.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.discovery.windows.domain.ScheduledDiscoveryHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonObjectImport implements Task {
   
    private static final Logger LOGGER = Logger.getLogger(CommonObjectImport.class.getName());
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
            LOGGER.log(Level.INFO, "Starting Schedule for A import");
            List<String> tableList = Arrays.asList("ELADiscoveryScheduleConfig","ELADiscoveryCriteriaConfig");

            Criteria criteria= new Criteria(Column.getColumn("ELADiscoveryScheduleConfig", "SCHEDULE_ID"),taskContext.getScheduleID(),0);
            DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList,criteria);

            // If no schedule row comes back, the task ends without starting anything and without
            // logging a failure.
            if(dobj.containsTable("ELADiscoveryScheduleConfig")){

                Row schduleConfigRow = dobj.getFirstRow("ELADiscoveryScheduleConfig");
                Integer type = (Integer) schduleConfigRow.get("TYPE_ID");
                // Only type 1 is handled. Any other TYPE_ID throws a status code that the catch
                // below logs, so an unknown type never starts a discovery.
                switch(type){
                    case 1:
                        ScheduledDiscoveryHandler.beginScheduledDiscovery(dobj);
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }

            }


        }catch (Exception e){
            // Every failure, including the unsupported-type case, is logged and printed here and
            // not rethrown, so executeTask never fails from the task engine's point of view.
            LOGGER.log(Level.INFO, "Scheduled user import failed to complete. See exception for cause.");
            e.printStackTrace();
        }
        
    }

    /**
     * Nothing needs stopping because executeTask keeps no state between calls.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
        
    }
    
}

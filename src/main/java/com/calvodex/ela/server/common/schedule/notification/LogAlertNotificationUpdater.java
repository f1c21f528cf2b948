/*
 * Scheduled task that triggers the log collection failure alert on servers that are not the admin
 * server. It reads the LAlertStatus entry from SystemConfigurations and runs the alert unless the
 * stored value is "1". On the admin server, it calls stopTask, which is empty, so the run does
 * nothing.
 */
package com.calvodex.ela.server.common.schedule.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logcollection.logcollector.schedule.LogCollectionFailureAlert;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class LogAlertNotificationUpdater  implements Task {
    
    private static final Logger LOGGER = Logger.getLogger(LogAlertNotificationUpdater.class.getName());
    /**
     * Static, so runs of this task in the same JVM never overlap, even across instances.
     */
    private static final Lock SYNC = new ReentrantLock();
    
    @Override
    public void executeTask(TaskContext param) throws TaskExecutionException {
        
        if (!ServerDetailsBean.getInstance().isAdminServer()) {
            SYNC.lock();
            try{
            sendNotification(param.getScheduleID());
            } catch(Exception exp){
                exp.printStackTrace();
            } finally{
                // Releasing in finally keeps the lock from staying held when sendNotification
                // throws.
                SYNC.unlock();
            }
        } else{
            try {
				stopTask();
            } catch (TaskExecutionException e) {
              
				e.printStackTrace();
            }
        }
    }
    
    /**
     * The schedule ID passed in is not used to select anything; only the configuration row
     * matters.
     */
    private void sendNotification(Long id){
        
        Criteria crit = new Criteria(new Column("SystemConfigurations","CONF_NAME"), "LAlertStatus", 0);
        
        try {
            DataObject obj = (DataObject) PersistenceDBUtil.getPersistence().get("SystemConfigurations", crit);
            if(!obj.isEmpty()){
                String status = (String) obj.getFirstRow("SystemConfigurations").get("CONF_VALUE");
                // Any value other than "1" triggers the alert, including a null CONF_VALUE. A
                // missing row triggers nothing.
                if(!("1".equals(status))){
                    LogCollectionFailureAlert.getInstance().run();
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}

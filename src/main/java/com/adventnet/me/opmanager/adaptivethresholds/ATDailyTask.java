/*
 * Daily job that starts one ForecastTask per adaptive-threshold poll entry on a pool of 10
 * threads. It runs only outside the Standard and Lite editions, and otherwise just logs. Each row
 * from getPDsToBeForecasted supplies the poll id, instance, last forecast time and model id, and a
 * row is skipped when its linked FailedPolldata row has Status 6.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ATDailyTask implements Runnable {

    @Override
    public void run() {
        
            if(!NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {
                try {
                    OpManagerLogger.printLog(4,"[::AdaptiveThresholds::] ::Daily schedule task has begun::");
                    DataObject atPDsDO = AdaptiveThresholdDBUtil.getInstance().getPDsToBeForecasted();
                    Iterator iter = atPDsDO.getRows("ATDETAILS");
                    // An empty result is only logged; the loop below then does nothing, and the
                    // pool is still created and shut down.
                    if (atPDsDO.isEmpty()) {
                        OpManagerLogger.printLog(4,"[::AdaptiveThresholds::] ::No workload present for Adaptive Thresholds::");
                    }
                    OpManagerLogger.printLog(4,"[::AdaptiveThresholds::] ::no.of PDs to be forecasted are ::"+atPDsDO.size("ATDETAILS"));
                    ExecutorService exec = Executors.newFixedThreadPool(10);
                    while (iter.hasNext()) {                        
                            Row atDetailsRow = (Row) iter.next();
                            // The FailedPolldata row is the one linked to this ATDETAILS row
                            // within the same DataObject; null means none is linked.
                            Row failedPDRow = atPDsDO.getRow("FailedPolldata", atDetailsRow);
                            if (failedPDRow != null && ((Integer) failedPDRow.get("Status")).intValue() == 6) {                              
                                continue;
                            }
                            ForecastTask task = new ForecastTask((Long) atDetailsRow.get("POLLID"), (String) atDetailsRow.get("INSTANCE"),(Long) atDetailsRow.get("LASTFORECAST_TIME"), (String) atDetailsRow.get("MODEL_ID"));
                            exec.execute(task);
                    }
                    // shutdown() stops new submissions but lets queued forecasts finish; run()
                    // returns without waiting for them.
                    exec.shutdown();
                }
                
                 catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
             else {

                 OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] AdaptiveThresholds is not supported for Standard and lite edition. Hence not proceeding to forecast");
            }
        
        
    }
    
    
    
}

/*
 * A task-engine task that refreshes dashboard data in two stages. It first registers uncrunched
 * meta tables with FileAuditCrunchManager and crunches them for the global overview. It then reads
 * the DspServerConfig rows and runs the server dashboard schedule once per FILE_SERVER_ID. Start
 * and end times are logged around each stage.
 */
package com.calvodex.dsp.fileaudit.component.task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileaudit.component.dashboard.DashBoardManager;
import com.calvodex.dsp.fileaudit.component.dashboard.FileAuditCrunchManager;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAuditDashBoardSchedule implements Task {

    private static Logger logger = Logger.getLogger("com.adventnet");
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.info("Started dashBoard graph task at time-"+ TimeUtil.formatDate(System.currentTimeMillis()));
        DashBoardManager dashBoard = DashBoardManager.getInstance();
        try{
            // Uncrunched tables are added before crunchTables runs, so this pass can include them.
            FileAuditCrunchManager.getInstance().addUnCrunchedMetaTables();
            logger.log(Level.INFO,"Global overview schedule started at time -"+System.currentTimeMillis());
            FileAuditCrunchManager.getInstance().crunchTables();
            logger.log(Level.INFO,"Global overview schedule ended at time -"+System.currentTimeMillis());
            logger.log(Level.INFO,"Server overview schedule started at time -"+System.currentTimeMillis());
            // Called with a null criteria; a null or empty result skips the per-server loop.
            ArrayList<HashMap<String, Object>> data = CommonDBUtils.getTableValues("DspServerConfig", (Criteria)null);
            if(data != null && !data.isEmpty()){
                for(int index = 0; index < data.size(); index++){
                    HashMap<String, Object> serverData = data.get(index);
                    // FILE_SERVER_ID is cast to Long, and the second argument is always null here.
                    dashBoard.runServerDashBoardSchedule((Long)serverData.get("FILE_SERVER_ID"),null);
                    logger.log(Level.INFO,"finished server graph schedule for server id - "+serverData.get("FILE_SERVER_ID"));
                }
            }
            logger.log(Level.INFO,"Server overview schedule ended at time -"+System.currentTimeMillis());
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while running dashboard graph task",e);
        }
        logger.info("DashBoard graph finished execution at time-"+ TimeUtil.formatDate(System.currentTimeMillis()));
    }

    /**
     * Does nothing, so a run that is in progress is not interrupted by a stop request.
     */
    public void stopTask() throws TaskExecutionException {

    }

}

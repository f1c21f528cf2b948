/*
 * Runs one configured schedule. On run it takes the job's default inputs from a cache keyed by
 * schedule name, builds the configured scheduler implementation by reflection with the schedule
 * config id and those inputs, and executes it.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.execution;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.iamapps.server.interfaces.APFSchedulerInterface;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionExecutionScheduler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(APFActionExecutionScheduler.class.getName());
    private Long scheduleConfigId;
    private String scheduleName;
    private HashMap<String, String> defaultInputs;

    public APFActionExecutionScheduler(Long scheduleConfigId, String scheduleName) {
        this.scheduleConfigId = scheduleConfigId;
        this.scheduleName = scheduleName;
    }

    @Override
    public void run() {
        try {
            this.defaultInputs = (HashMap<String, String>) CacheHandler.get("JOB_INPUTS_" + this.scheduleName);
            // The class mapped to APF_ACTION_EXECUTION_SCHEDULER_IMPL needs a public (Long,
            // HashMap) constructor; otherwise reflection throws and the catch below logs it.
            APFSchedulerInterface executionSchedulerImpl = (APFSchedulerInterface) ObjectFactory.getClassImpl("APF_ACTION_EXECUTION_SCHEDULER_IMPL").getConstructor(Long.class, HashMap.class).newInstance(scheduleConfigId, defaultInputs);
            executionSchedulerImpl.executeSchedule();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while executing a job with scheduleConfigId :: " + scheduleConfigId, e);
        }
        // Runs after both success and a logged failure, so the cached inputs for this schedule
        // name are cleared either way.
        CacheHandler.removeCache("JOB_INPUTS_" + this.scheduleName, true);
    }

}

/*
 * Reads the audit retention period from the system configuration table and passes it to the auth
 * token handler so that older REST audit details are deleted, logging the value and the start and
 * end of the run.
 */
package com.calvodex.ela.server.rest.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Logger;

/*
* Class which has the schedule related to the Rest Audits.
* */
public class RestAuditCleanupTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(RestAuditCleanupTask.class.getName());

    @Override
    public void executeTask(TaskContext invokerArgs) throws TaskExecutionException {
        // The stored value must be a String of digits: a non-String throws ClassCastException and
        // a null or non-numeric one throws NumberFormatException, so nothing is deleted.
        long retention = Integer.parseInt((String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "AUDIT_RETENTION_PERIOD"));
        LOGGER.info("Retention for Rest Audit details is: "+retention);
        LOGGER.info("Cleanup schedule for Rest audit started");
        ADSAuthTokenHandler.deleteOldAuditsDetails(retention);
        LOGGER.info("Cleanup schedule for Rest audit finished");
    }

    /**
     * Has nothing to stop, because executeTask runs once to completion.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

}

/*
 * Wraps the inherited patch update task behind a system parameter, so the scheduled job runs the
 * patch update only when auto patching is switched on and otherwise just logs that it skipped.
 */
package com.calvodex.fileauditplus.modules.scheduled_task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.onpremise.roboupdate.patchupdater.PatchUpdateTask;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoPatchUpdateTask extends PatchUpdateTask implements Task {
    private static Logger logger = Logger.getLogger("com.adventnet");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Boolean.valueOf(String) yields true only for "true" in any letter case, so a missing
        // (null) or any other parameter value disables patching.
        Boolean autoPatchingEnaled = Boolean.valueOf(FAPPersUtil.getSyMParameter("AUTO_PATCHING_ENABLED"));
        if (autoPatchingEnaled) {
            logger.log(Level.INFO,"Auto patching ENABLED. Executing PatchUpdateTask");
            // Delegates the actual patch work to the superclass with the same task context.
            super.executeTask(taskContext);
        } else {
            logger.log(Level.INFO,"Auto patching DISABLED. Ignoring PatchUpdateTask");
        }

    }
}

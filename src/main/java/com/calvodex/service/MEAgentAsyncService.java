/*
 * Task that runs one full provisioning pass. If a hook class name is configured, it instantiates
 * the hook and calls its pre-provisioning method, then provisions the host agent and the
 * application agents. It then checks the application agents for cyclic dependencies, and calls the
 * hook's post-provisioning method only when the provisioning API's isChanged returns true. A
 * provisioning MEAgentException or a dependency-check failure is logged without stopping the later
 * stages.
 */
package com.calvodex.service;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.util.MeAgentFrameworkInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentAsyncService implements Task {

    private Logger logger = Logger.getLogger("MEAgentFrameworkLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // The hook class name is read from the shared server constants; a separate instance is
        // created by reflection for the pre stage and for the post stage, so the two calls share
        // no instance state.
        String meUpdateServiceClass = MeAgentServerConstants.getInstance().meUpdateServiceClass;
        if (meUpdateServiceClass != null && !meUpdateServiceClass.isEmpty()) {

            MeAgentFrameworkInterface meAgentFrameworkInterface = null;
            try {
                // Class.newInstance needs a public no-argument constructor on the configured
                // class.
                meAgentFrameworkInterface = (MeAgentFrameworkInterface) Class.forName(meUpdateServiceClass).newInstance();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "exception while calling preProvision in the MeAgentFrameworkInterface interface", e);
            }
            meAgentFrameworkInterface.preProvisioningService();
        }
        try {
            // Host provisioning runs before application provisioning; the two share one try, so a
            // host failure skips application provisioning for this pass.
            MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().hostAgentProvisioning();
            MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().applicationAgentProvisioning();
        } catch (MEAgentException e) {
            logger.log(Level.SEVERE, "MEAgent Exception has occured ", e);
        }
        try {
            // A true result is turned into an exception so that it is logged through the same
            // SEVERE path as a failure inside the check itself.
            if (MEAgentHandler.getInstance().MeAgentDependenciesCheck()) {
                throw new Exception("Cyclic Dependencies found");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception while checking dependencies in the app agents", e);
        }
        if(meUpdateServiceClass!=null) {
            MeAgentFrameworkInterface meAgentFrameworkInterface = null;
            try {
                meAgentFrameworkInterface = (MeAgentFrameworkInterface) Class.forName(meUpdateServiceClass).newInstance();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "exception while calling postProvisiong in the Meagentframework interface", e);
            }
            // The post hook is gated on isChanged, which is read after all earlier stages have
            // run.
            if (MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().isChanged()) {
                meAgentFrameworkInterface.postProvisioningService();
            }
        }
    }

    /**
     * Nothing is stopped here; once started, a pass runs to its end.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}

package com.calvodex.service;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Main service class which should be initialized and started for the ME Agent Framework.
 */
public class MeAgentService implements Service {
    private Logger logger = Logger.getLogger("MEAgentFrameworkLogger");

    /**
     * Invoked when the service is created.
     */
    @Override
    public void create(DataObject dataObject) throws Exception {
        logger.log(Level.INFO, "_____________________________________________________________________");
        logger.log(Level.INFO, "Creating ME Agent Framework Service...");
        logger.log(Level.INFO, "_____________________________________________________________________");
    }

    /**
     * Invoked when the service is started.
     */
    @Override
    public void start() throws Exception {
        // Initialization runs in a scheduled task, so start returns without waiting for it.
        invokeAsyncScheduler();
    }

    /**
     * Used to invoke the Asynchronous task 'MEAgentAsyncService' to perform the MEAgentFramework initialization
     * operations
     */
    private void invokeAsyncScheduler() throws Exception {
        logger.log(Level.INFO, "invokeAsyncScheduler(): Invoking MEAgentFramework Asynchronous task");
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        // The scheduler loads the task from this class name string, so renaming
        // MEAgentAsyncService means updating ME_ASYNC_SERVICE_CLASS too.
        scheduler.executeAsynchronously(MeAgentServerConstants.ME_ASYNC_SERVICE_CLASS, 5L, null, null,
                                        -1);
    }

    /**
     * Does nothing, so a task scheduled by start is not cancelled here.
     */
    @Override
    public void stop() throws Exception {
        // Nothing to implement
    }

    /**
     * Invoked when the service is destroyed.
     */
    @Override
    public void destroy() throws Exception {
        logger.log(Level.INFO, "_____________________________________________________________________");
        logger.log(Level.INFO, "Destroying ME Agent Framework Service...");
        logger.log(Level.INFO, "_____________________________________________________________________");

    }
}

/*
 * Brings up the endpoint module. start() looks up its module ID, registers the module with the
 * shared module initializer, and attaches license, deletion and AD-object notifiers plus a usage
 * tracker, all as singletons. It then refreshes the license, adds the product notification, starts
 * the dump-file-to-data-engine process, and finally installs a JVM-wide default uncaught exception
 * handler. create, destroy and stop only log, so nothing started here is stopped by this class.
 */
package com.calvodex.fap.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.FAPUncaughtExceptionHandler;
import com.managenegine.datasecurityplus.endpoint.base.EndpointADObjectsUpdateNotifier;
import com.managenegine.datasecurityplus.endpoint.base.EndpointDeletionNotifier;
import com.managenegine.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.managenegine.datasecurityplus.endpoint.base.EndpointProductNotification;
import com.managenegine.datasecurityplus.endpoint.dumptode.EndpointDumpFileToDE;
import com.managenegine.datasecurityplus.endpoint.object.metracker.EndpointMETracker;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointService implements Service {
    /**
     * Named from the shared endpoint logger constant, so its output joins the other endpoint
     * logging rather than a per-class logger.
     */
    private final Logger logger;
    
    public EndpointService() {
        logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    }
    
    @Override
    public void create(DataObject dataObject) {
        logger.log(Level.INFO, "ENDPOINT :: Creating Endpoint DLP Service... ");
    }
    
    @Override
    public void destroy() {
        logger.log(Level.INFO, "ENDPOINT :: Destroying Endpoint DLP Service...");
    }
    
    @Override
    public void start() throws Exception {
        logger.log(Level.INFO, "ENDPOINT :: Starting Endpoint DLP Service...");
        // The ID is looked up once through a unique-value key, and the same ID is used for every
        // registration that follows.
        Long moduleID = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:4");
        ModuleInitializer.getInstance().initializeModule(moduleID, "Endpoint");
        ModuleInitializer.getInstance().setLicenseNotifier(moduleID, EndpointLicenseNotifier.getInstance());
        ModuleInitializer.getInstance().setSourceDeleteNotifier(moduleID, EndpointDeletionNotifier.getInstance());
        ModuleInitializer.getInstance().setADObjectsUpdateNotifier(moduleID, EndpointADObjectsUpdateNotifier.getInstance());
        DspMeTrackerManager.getInstance().setMeTrackerObject(moduleID, EndpointMETracker.getInstance());
        // Runs after the license notifier has been attached to the module ID above.
        EndpointLicenseNotifier.getInstance().updateLicense();
        NotificationManager.getInstance().addModuleNotification(EndpointProductNotification.getInstance());
        logger.info("ENDPOINT :: Started Endpoint DLP Dump File To DE process");        
        EndpointDumpFileToDE.getInstance().start();
        // Comes last in start(), so a failure earlier in the method skips it.
        setUncaughtExceptionHandling();
    }
    
    @Override
    public void stop() throws Exception {
        logger.log(Level.INFO, "ENDPOINT :: Stopping Endpoint DLP Service...");
    }
    
    private void setUncaughtExceptionHandling() {
        FAPUncaughtExceptionHandler exceptionHandler = new FAPUncaughtExceptionHandler();
        logger.log(Level.INFO, "ENDPOINT :: Setting Endpoint DLP UncaughtException Handler...");
        // Replaces the process-wide default handler for every thread without its own handler.
        // FAPService installs its own instance the same way, so whichever start() runs later
        // decides which handler is active.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }
}

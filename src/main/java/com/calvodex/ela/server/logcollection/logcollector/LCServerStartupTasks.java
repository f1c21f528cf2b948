/*
 * Runs the log-collection setup steps a server performs at startup. Every step is skipped when
 * ServerDetailsBean reports an admin server. A cold start only configures agent-to-domain
 * association and listener ports. The patch and warm paths read the LC configuration value
 * AGENTSERVER_UPDATE to decide whether agents get refreshed, and both call
 * LinFimHandler.configureServerDetails. Long-running work is handed to new threads started here,
 * so these methods return before that work ends, and nothing joins or orders those threads against
 * each other.
 */
package com.calvodex.ela.server.logcollection.logcollector;

import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sym.linaccess.LinFimHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LCServerStartupTasks {
    
    private static final Logger LOGGER = Logger.getLogger(LCServerStartupTasks.class.getName());
    
    /**
     * There is no try block here, so a failure in the domain-association call propagates to the
     * caller and the listener port step does not run.
     */
    public static void handleColdStartTasks()
    {
        if(!ServerDetailsBean.getInstance().isAdminServer())
        {
            LogCollectorUtil.handleAgentAdsConfig(); //Agent - ADS Domain association
            LogCollectorUtil.handleListenerPortConfig(); //Listener Port config
        }
    }
    public static void handlePatchManagementTasks()
    {
        try
        {
            if(!ServerDetailsBean.getInstance().isAdminServer())
            {
                Object warmAgentUpdate =CommonUtil.getLCConfiguration("AGENTSERVER_UPDATE");
                // A null setting, or any value other than "false" compared ignoring case, starts
                // no thread; LinFimHandler is configured in either case.
                if(warmAgentUpdate!=null && warmAgentUpdate.toString().equalsIgnoreCase("false"))
                {
                    LOGGER.log(Level.INFO, "One Time:Agent Service Restart on Product Patch Management");
                    Thread t=new Thread(LogCollectorUtil::updateServerStatusAndCreateAgentLF);
                    t.start();
                }
                LinFimHandler.configureServerDetails();
            }
        }
        catch(Exception ex)
        {
            // An exception from any step is only logged, so the steps after the failing one are
            // skipped and are not retried.
            LOGGER.log(Level.WARNING, "Exception during patch management of server start up");
            ex.printStackTrace();
        }
    }

    public static void handleWarmStartTasks()
    {
        try
        {
            if(!ServerDetailsBean.getInstance().isAdminServer()) 
            {
                LogCollectorUtil.updateLogLevelForSysEvtCol("2");
                LogCollectorUtil.handleCollectorBindIPUpdate(); //Update Collector Bind IP
                LinFimHandler.configureServerDetails();
                Object warmAgentUpdate =CommonUtil.getLCConfiguration("AGENTSERVER_UPDATE");
                // Agent updates are skipped only when the setting exists and is not "true"
                if(warmAgentUpdate!=null && (warmAgentUpdate==null||!warmAgentUpdate.toString().equalsIgnoreCase("true")))
                {
                    LOGGER.log(Level.INFO, "Restricting warm updates of agent on server start up");
                    RLCollectorUtil.setIsXMLCreated();
                }
                else
                { 
                    LOGGER.log(Level.INFO, "Setting server restart status as true for all configured collectors");
                    // Server status with agent files and pending collector status run on two
                    // independent threads, so the order in which they finish is not fixed.
                    Thread t=new Thread(LogCollectorUtil::updateServerStatusAndCreateAgentLF);
                    t.start();
                    Thread t1=new Thread(LogCollectorUtil::updateCollectorPendingStatus);
                    t1.start();
                }
                Thread t2=new Thread(RLCollectorUtil::addAgentZipsFromDataDir);
                t2.start();
                
                // This runs on the calling thread, so it finishes before the agent-upgrade thread
                // below is started, while the zip thread started above may still be running.
                LogCollectorUtil.populateHomeDirMap();
                
                Thread t4=new Thread(LogCollectorUtil::handleAgentUpgradeForELAUpgrade);
                t4.start();
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING, "Exception during warm updates of server start up");
            ex.printStackTrace();
        }
    }
}

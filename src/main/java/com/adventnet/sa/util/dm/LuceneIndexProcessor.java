/*
 * Deletes old index and incident data using retention values taken from the task parameters. It
 * deletes the general indices by "dws" and the "alerts_" indices by "alertRetention", then the
 * "techaudit_" index data by "auditRetention", and finally incidents by "alertRetention". The
 * elapsed time is logged at the end.
 */
package com.adventnet.sa.util.dm;

import com.adventnet.la.util.dm.DMProcessConfig;
import com.adventnet.la.util.dm.DMProcessHandler;
import com.adventnet.la.util.dm.DMTask;
import com.adventnet.la.util.dm.DMTaskConfig;
import com.calvodex.ela.server.incident.util.IncidentUtil;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.ArchiveUtils;

import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LuceneIndexProcessor extends DMProcessHandler{

    private static final Logger LOGGER = Logger.getLogger(LuceneIndexProcessor.class.getName());

    DMProcessConfig config = null;
    DMTaskConfig taskConfig = null;
    DMTask task = null;

    @Override
    public void setConfig(DMProcessConfig config,
                          DMTaskConfig taskConfig,
                          DMTask task) {
        this.config = config;
        this.taskConfig = taskConfig;
        this.task=task;
        super.setConfig(config, taskConfig, task);
    }

    public void executeProcess(Statement stmt) throws Exception {
        // Start time, used only for the duration logged at the end.
        long intime=System.currentTimeMillis();
        LOGGER.log(Level.INFO,"Entering process [{0}]", config.getName());
        LOGGER.log(Level.INFO,"dws:"+taskConfig.getParameter("dws"));
        LOGGER.log(Level.INFO,"alertRetention days:"+taskConfig.getParameter("alertRetention"));
        // Each parameter is parsed with Integer.parseInt and nothing here catches the result. A
        // missing or non-numeric value throws, and every deletion after it is skipped.
        ArchiveManager.deleteOldIndices(Integer.parseInt((String)taskConfig.getParameter("dws")));
        ArchiveManager.deleteOldIndices(Integer.parseInt((String)taskConfig.getParameter("alertRetention")),"alerts_");
        ArchiveUtils.deleteOldIndexData(Integer.parseInt((String)taskConfig.getParameter("auditRetention")),"techaudit_");
        IncidentUtil.deleteOldIncident(Integer.parseInt((String)taskConfig.getParameter("alertRetention")));
        // The duration is the difference between the two currentTimeMillis readings in
        // milliseconds.
        LOGGER.log(Level.INFO,"Time taken for process [{0}] is [{1}]",new Object[]{config.getName(),new Long(System.currentTimeMillis()-intime)});
    }

 
}

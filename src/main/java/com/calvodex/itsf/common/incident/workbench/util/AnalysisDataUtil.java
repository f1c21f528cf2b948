/*
 * Wraps workbench cleanup calls so that any exception is logged at SEVERE and swallowed rather
 * than passed to the caller.
 */
package com.calvodex.itsf.common.incident.workbench.util;

import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalysisDataUtil
{
    private static final Logger LOGGER = Logger.getLogger(AnalysisDataUtil.class.getName());
    
    /**
     * Close all analysis created by the user
     * @param userIDs
     */
    public static void closeAllAnalysis(Long[] userIDs)
    {
        try
        {
            AnalysisDataHandler.closeAllAnalysisCreatedByUser(userIDs);
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred in AnalysisDataUtil.closeAllAnalysis: ", ex);
        }
    }
    
    /**
     * Close all analysis, delete all workbench
     * @param incidentIDs
     */
    public static void deleteAllWorkbench(Long[] incidentIDs)
    {
        // The steps run in order inside one try, so if one throws, the later ones are skipped. A
        // failed close leaves the workbenches and the cache untouched.
        try
        {
            // Close all open analysis
            AnalysisDataHandler.closeAllAnalysisForIncident(incidentIDs);
            
            // Delete all workbenches
            AnalysisDBDataHandler.deleteWorkbench(AnalysisDBDataHandler.getWorkbenchFromIncident(incidentIDs));
            
            // Clear Workbench & AnalysisDetails Cache
            AnalysisDBDataHandler.clearWorkbenchAnalysisDetailsCache();
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred in AnalysisDataUtil.deleteAllWorkbench: ", ex);
        }
    }
}

/*
 * Answers a disk-space analysis request with the agent installer configuration as JSON.
 * getDiskSpaceAnalysisDetail reads the configuration map from AgentInstallerConfigurationManager,
 * copies it into a HashMap and sends it through JsonResponse. The handler is a lazily created
 * singleton, and any exception reaches the caller.
 */
package com.calvodex.fileauditplus.api.handler.admin;

import com.calvodex.dsp.framework.component.agent.installer.conf.AgentInstallerConfigurationManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiskSpaceAnalysisHandler
{
    private static volatile DiskSpaceAnalysisHandler instance = null;
    
    public static DiskSpaceAnalysisHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (DiskSpaceAnalysisHandler.class)
            {
                if (instance == null)
                {
                    instance = new DiskSpaceAnalysisHandler();
                }
            }
        }
        return instance;
    }
    
    /**
     * The private constructor leaves getInstance as the only way to get a handler.
     */
    private DiskSpaceAnalysisHandler()
    {
    
    }
    
    
    public void getDiskSpaceAnalysisDetail(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AgentInstallerConfigurationManager installManager = AgentInstallerConfigurationManager.getInstance();
        // The request is not read, so every call returns the same configuration data.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<>(installManager.getAgentInstallConfiguration())));
    }
}

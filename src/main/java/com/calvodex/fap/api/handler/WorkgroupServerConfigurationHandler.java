/*
 * Saves workgroup server configuration by parsing DATA_OBJECT, delegating to FileServerManager,
 * and returning the manager's result map as JSON. saveConfiguration is static, so callers do not
 * need the singleton to use it.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WorkgroupServerConfigurationHandler
{

    private static Logger logger = Logger.getLogger(WorkgroupServerConfigurationHandler.class.getName());

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes only a fully
     * constructed instance.
     */
    private volatile static WorkgroupServerConfigurationHandler instance = null;

    public static WorkgroupServerConfigurationHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (WorkgroupServerConfigurationHandler.class)
            {
                if (instance == null)
                {
                    instance = new WorkgroupServerConfigurationHandler();
                }
            }
        }
        return instance;
    }

    private WorkgroupServerConfigurationHandler()
    {
    }

    public static void saveConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HashMap messageMap = new HashMap();
        try
        {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            String shareAction = jsonData.get("SHARE_ACTION").toString();
            // A SHARE_ACTION of "ALL", in any case, configures the whole workgroup server. Any
            // other value updates only the selected shares. If the key is missing, get throws and
            // the request ends in the catch below.
            if (shareAction.equalsIgnoreCase("ALL"))
            {
                messageMap = FileServerManager.getInstance().configureWorkgroupServer(jsonData);
            }
            else
            {
                messageMap = FileServerManager.getInstance().updateServerShares(jsonData);
            }
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
        }
        catch (Exception ex)
        {
            // Failures are only logged, and no response body is written.
            logger.log(Level.SEVERE, "Add servers Error", ex);
        }
    }

}

package com.calvodex.dsp.client.api.handler.reports;

import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.excessivepermissionsconfig.ExcessivePermissionsConfigManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Class to handle the data and implement the related method for invoking them in rest service
 *
 */
public class ExcessivePermissionsConfigHandler {

    /**
     * volatile is needed for the double-checked locking below.
     */
    private static volatile ExcessivePermissionsConfigHandler instance = null;

    /**
     * Multiple threads can hold the instance at the same time and use this object
     * 
     * @return instance
     * 
     */
    public static ExcessivePermissionsConfigHandler getInstance() {
        if (instance == null) {
            synchronized (ExcessivePermissionsConfigHandler.class) {
                if (instance == null) {
                    instance = new ExcessivePermissionsConfigHandler();
                }
            }
        }
        return instance;
    }

    /**
     * This method is used to change the excessive permissions settings and sync all servers afterwards
     * @param request - DATA_OBJECT with REPORT_INPUT
     *
     */
    public void setExcessivePermissions(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        JSONArray arr=requestJSON.getJSONArray("REPORT_INPUT");

        // REPORT_INPUT must be a JSON array, or getJSONArray throws before any setting is changed.
        HashMap returnListMap = ExcessivePermissionsConfigManager.getInstance().setExcessivePermissions(arr);

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        
        // Servers are synced only after the response is written, so the client gets the result
        // even if syncing fails or takes long.
        FileAnalysisServerManager.getInstance().syncAllServers();
    }

    /**
     * This method is used to send the excessive permissions settings
     *
     */
    public void getExcessivePermissions(HttpServletRequest request, HttpServletResponse response) {
        ArrayList arr= ExcessivePermissionsConfigManager.getInstance().getExcessivePermissions(false);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSONArray(arr).toString());
    }


}

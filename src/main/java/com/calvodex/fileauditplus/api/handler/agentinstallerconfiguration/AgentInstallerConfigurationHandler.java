/*
 * Serves the agent installer configuration over HTTP. One handler reads the current settings from
 * the installer configuration manager and writes them out as a JSON string. The other parses a
 * JSON form parameter into a map, passes it to the manager to save and writes back the manager's
 * result. Both methods use one lazily created instance and send their answer through the shared
 * JSON response helper.
 */
package com.calvodex.fileauditplus.api.handler.agentinstallerconfiguration;

import com.calvodex.dsp.framework.component.agent.installer.conf.AgentInstallerConfigurationManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AgentInstallerConfigurationHandler {

    private static volatile AgentInstallerConfigurationHandler instance = null;
    private static Logger logger = Logger.getLogger("com.adventnet");

    /**
     * Double-checked locking creates the single instance on first use; the volatile field makes
     * the finished object visible to threads that skip the synchronized block.
     */
    public static AgentInstallerConfigurationHandler getInstance() {
        if (instance == null) {
            synchronized (AgentInstallerConfigurationHandler.class) {
                if (instance == null) {
                    instance = new AgentInstallerConfigurationHandler();
                }
            }
        }
        return instance;
    }

    private AgentInstallerConfigurationHandler() {
    }

    /**
     * To get installer configuration
     *
     * @param request
     * @param response
     */
    public void getInstallerConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AgentInstallerConfigurationManager installManager = AgentInstallerConfigurationManager.getInstance();
        // The HashMap constructor copies the manager's entries into a new map, and that map is
        // converted to a JSON string for the response.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(installManager.getAgentInstallConfiguration())));
    }

    /**
     * To save installer configuration
     *
     * @param request
     * @param response
     */
    public void saveInstallerConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            AgentInstallerConfigurationManager installManager = AgentInstallerConfigurationManager.getInstance();
            // DATA_OBJECT must hold a JSON object; a missing or malformed value makes this
            // constructor throw, and the catch below answers "false".
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            // The whole incoming payload is logged at INFO level before it is converted.
            logger.log(Level.INFO, jsonData.toString());
            ServerUtil svrUtil = ServerUtil.getInstance();
            // The cast expects jsonToMap to return a HashMap; any other map type raises
            // ClassCastException, which the catch turns into a "false" reply.
            HashMap<String, Object> configData = (HashMap<String, Object>) svrUtil.jsonToMap(jsonData);
            JsonResponse.getInstance().sendResponse(response, installManager.saveConfiguration(configData).toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while saving the install configuration data to DB ->{0}", ex);
            // A failure is answered with the string "false", so the client sees a boolean-style
            // reply whether saving failed inside the manager or here.
            JsonResponse.getInstance().sendResponse(response, Boolean.FALSE.toString());
        }
    }
}

/*
 * Reads and saves the logon agent customization properties as JSON, adding or stripping the
 * GINA_SSPR licensed options. getCustomizationDetails returns the stored properties plus the
 * license flag. setCustomizationDetails parses the form, stores an uploaded icon under the webapp
 * logo folder and saves the properties through AgentSchedulerHandler. It then regenerates the
 * custom GINA task for every domain.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LogonAgentCustomizationServlet {
    private static volatile LogonAgentCustomizationServlet instance = null;
    private static Logger logger = Logger.getLogger(LogonAgentCustomizationServlet.class.getName());
    /**
     * Relative folder under the webapp home where uploaded agent icons are stored, built with the
     * platform separator.
     */
    private static String agentLogoPath = "images" + File.separator + "logos" + File.separator;


    public static LogonAgentCustomizationServlet getInstance() {
        if (instance == null) {
            synchronized (LogonAgentCustomizationServlet.class) {
                if (instance == null) {
                    instance = new LogonAgentCustomizationServlet();
                }
            }
        }
        return instance;
    }
    
    /**
     * Any failure while reading the properties or the license replaces the whole response with a
     * single ERROR_IN_FETCHING_DATA status.
     */
    public void getCustomizationDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject responseObject = null;

        try {
            responseObject = AgentSchedulerHandler.getCustomProps();
            responseObject.put("IS_GINA_SSPR_LICENSED", LicenseManager.getInstance().isModuleLicensed("GINA_SSPR"));
        } catch (Exception ex) {
        	responseObject = new JSONObject();
        	responseObject.put("eSTATUS", "ERROR_IN_FETCHING_DATA");
            ex.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }


    public void setCustomizationDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try {
	        com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
	        File icon = ClientUtil.getFileFromRequest(request, "ICON_FILE");
	        String path = null;
	        if (icon != null && !icon.getName().isEmpty()) {
		        // The upload is stored under the fixed name reset_icon.bmp inside the whitelisted
		        // agent customization path, and the value storeFile returns becomes the ICON
		        // property.
		        requestObject.put("ICON", FileUtil.storeFile(icon, FileUtil.WEBAPP_HOME + File.separator + agentLogoPath, "reset_icon.bmp",FileUtil.WHITE_LISTED_FILE_PATHS.AGENT_CUSTOMIZATION));
		        // When the cluster forbids file updates, the translated message is written as text
		        // and the method returns before any property is saved.
		        if(!ClusterUtil.isFileUpdateAllowed()) {
		        	responseObject.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
		        	CommonUtil.setResponseText(response, responseObject.toString());
	                return;
		        }
	        }
	        else {
	        	// Without an uploaded file, any ICON value from the parsed request is removed
	        	// before saving.
	        	requestObject.remove("ICON");
	        }
	        
	        // The logon screen link and tile options are kept only when the GINA_SSPR module is
	        // licensed.
	        if (!LicenseManager.getInstance().isModuleLicensed("GINA_SSPR")) {
		        requestObject.remove("SHOW_ADSSP_LINK");
		        requestObject.remove("SHOW_ADSSP_TILE");
	        }
            // sSTATUS is set only when setCustomProps reports success, yet the GINA tasks are
            // regenerated either way.
            if (AgentSchedulerHandler.setCustomProps(requestObject, path)){
                responseObject.put("sSTATUS", "adssp.common.text.success_update");
            }
            LogonAgentSchedulerHandler.populatecustomGinaTaskForAllDomain();
        } catch (Exception ex) {
            responseObject.put("eSTATUS", "Failed to save settings");
            ex.printStackTrace();
        }
        com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, responseObject);
    }
}

/*
 * Adapts the framework's incident-management interface to this product: cache clearing and
 * connection-status updates are handed to AlertUtil, and the common data for incident tool setup
 * is built from the default admin's e-mail, a localized help link and the address of the incoming
 * request.
 */
package com.calvodex.ela.server.common.alerts.incident;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementOperationInterface;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ELAIncidentManagementOperationHandler implements IncidentManagementOperationInterface {
	private static final Logger LOGGER = Logger.getLogger(ELAIncidentManagementOperationHandler.class.getName());

	@Override
	public void clearCache() {
		AlertUtil.clearCache();
	}

	// Builds the admin e-mail, help link and OAuth redirect URI used by the incident tool integration
	@Override
	public org.json.JSONObject getCommonIncidentData(HttpServletRequest req, ADSResourceBundle rb) throws Exception {
		org.json.JSONObject customIncidentData = new org.json.JSONObject();
		// The e-mail belongs to the default admin user, not to the user who sent the request.
		String adminEmailAddress = TechnicianUtil.getTechnicianEmail(TechnicianUtil.getDefaultAdminUserID());
		customIncidentData.put("adminEmailAddress", adminEmailAddress);
    	customIncidentData.put("incidentHelpLink", rb.getString("ads.incident.sdpod.help.link"));
    	customIncidentData.put("redirectURI", req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + "/oauth/callback");
		return customIncidentData;
	}

	@Override
	public void updateToolConnectionStatus(Boolean status) throws Exception {
		AlertUtil.updateToolConnectionStatus(status);
	}
}

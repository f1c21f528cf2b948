/*
 * Serves three HTTP handlers for threat-feed settings: reporting feed status, saving or clearing
 * the feed API key, and queuing the feed poll task. Each handler builds a JSONObject and writes it
 * with CasbCommonRest.sendResponse, and every feed call goes through the AdapterThreatFeedsBase
 * implementation looked up from ImplSwitcher. saveAction and updateData also record a
 * TechnicianAuditLog in a finally block, so an audit entry is written whether the handler
 * succeeds, fails or returns early.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbAppCategorizationRest {

    private final static Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Volatile is required for the double-checked locking in getInstance, so that another thread
     * never sees a half-constructed instance.
     */
    private volatile static CasbAppCategorizationRest instance = null;

    public static CasbAppCategorizationRest getInstance() {
	if (instance == null) {
	    synchronized (CasbAppCategorizationRest.class) {
		if (instance == null) {
		    instance = new CasbAppCategorizationRest();
		}
	    }
	}
	return instance;
    }

    /**
     * Returns feed status, not categories. The fields are filled in order, so if one adapter call
     * throws, the fields after it are omitted but the partial JSON is still sent.
     */
    public void getCategoryList(HttpServletRequest req, HttpServletResponse res) {
	JSONObject resultJson = new JSONObject();
	try {
	    String apiKey = ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getThreatAuthToken();
	    // When no token is stored, "api_key" is left out of the response rather than sent as null.
	    if (apiKey != null) {
		resultJson.put("api_key", CasbCommonUtils.hideToSecure(apiKey));
	    }
	    resultJson.put("isDownloading", ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).isPollRunning());
	    resultJson.put("version", ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getThreatFeedVersion());
	    resultJson.put("time", ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getThreatActivityTime());
	} catch (Exception ex) {
	    LOGGER.log(Level.INFO, "Casb - getCategoryList - Exception : ", ex);
	}
	CasbCommonRest.getInstance().sendResponse(res, resultJson.toString());
    }

    public void saveAction(HttpServletRequest req, HttpServletResponse res) {
	JSONObject resultJson = new JSONObject();
	AdapterI18NBase rb = I18NUtils.getInstance();
	String newValue = "", oldValue = "";
	TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Save Access Key", "Addition");
	try {
	    JSONObject inputJson = CasbClientUtils.getJson(req);
	    // optString yields "" for a missing field, so a request without "api_key" takes the
	    // empty-key branch.
	    newValue = inputJson.optString("api_key");
	    oldValue = ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getThreatAuthToken();
	    // The trim makes a whitespace-only key count as empty. With a stored key this resets it;
	    // with none it reports an empty-key failure. Both branches set the audit status to
	    // Failure.
	    if (newValue == null || newValue.trim().equals("")) {
		// An empty key clears the stored key, if there is one
		if (oldValue == null || oldValue.trim().equals("")) {
		    resultJson = CasbClientUtils.getFailureAlertJSON(CasbMessages.webrootKeyEmpty(rb), null);
		} else {
		    ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).resetAPIKey();
		    resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.webrootKeyReset(rb));
		}
		String auditMsg = rb.getString("dsp.threat_analytics.api_key_save_failure2");
		auditLog.setMessage(auditMsg);
		auditLog.setStatus("Failure");
		// The response is sent before the finally block writes the audit entry; the return skips
		// the send at the end of the method.
		CasbCommonRest.getInstance().sendResponse(res, resultJson.toString());
		return;
	    } else if (oldValue != null && oldValue.equalsIgnoreCase(newValue)) {
		resultJson = CasbClientUtils.getFailureAlertJSON(CasbMessages.webrootKeySame(rb), null);
		String auditMsg = rb.getString("dsp.threat_analytics.api_key_save_failure3");
		auditLog.setMessage(auditMsg);
		auditLog.setStatus("Failure");
		CasbCommonRest.getInstance().sendResponse(res, resultJson.toString());
		return;
	    }
	    ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).testAndSaveAPIKey(newValue);
	    // The success reply is assembled by hand with these three fields instead of through
	    // getSuccessAlertJSON.
	    resultJson.put("info", true);
	    resultJson.put("autoClose", false);
	    resultJson.put("message", CasbMessages.webrootKeySaved(rb));
	    String auditMsg = rb.getString("dsp.threat_analytics.api_key_save_success");
	    auditLog.setMessage(auditMsg);
	    auditLog.setStatus("Success");
	} catch (Exception ex) {
	    String auditMsg = rb.getString("dsp.threat_analytics.api_key_save_failure1");
	    auditLog.setMessage(auditMsg);
	    auditLog.setStatus("Failure");
	    resultJson = CasbClientUtils.getFailureAlertJSON(CasbMessages.webrootKeyFailed(rb), null);
	    LOGGER.log(Level.INFO, "Casb - saveAction - Exception : ", ex);
	} finally {
	    TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, req, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
	}
	CasbCommonRest.getInstance().sendResponse(res, resultJson.toString());
    }

    public void updateData(HttpServletRequest req, HttpServletResponse res) {
	JSONObject resultJson = new JSONObject();
	AdapterI18NBase rb = I18NUtils.getInstance();
	// When ZcpUtils.isZcp() is true, no message or status is set, so the log is audited with only
	// its constructor values.
	TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Update ThreatAnalytics DB", "Modification");
	try {
	    ((AdapterScheduleBase) ImplSwitcher.getInstance(AdapterScheduleBase.class)).doScheduledTask("CasbThreatPollTask");
	    resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.scheduled(rb));

	    if (!ZcpUtils.isZcp()) {
		String auditMsg = rb.getString("dsp.threat_analytics.db_update_success");
		auditLog.setMessage(auditMsg);
		auditLog.setStatus("Success");
	    }
	} catch (Exception ex) {
	    if (!ZcpUtils.isZcp()) {
		String auditMsg = rb.getString("dsp.threat_analytics.db_update_failure");
		auditLog.setMessage(auditMsg);
		auditLog.setStatus("Failure");
	    }
	    // This failure alert is built from the exception itself rather than from a fixed localized
	    // message.
	    resultJson = CasbClientUtils.getFailureAlertJSON(ex);
	    LOGGER.log(Level.INFO, "Casb - updateData - Exception : ", ex);
	} finally {
	    TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, req, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
	}
	CasbCommonRest.getInstance().sendResponse(res, resultJson.toString());
    }
}

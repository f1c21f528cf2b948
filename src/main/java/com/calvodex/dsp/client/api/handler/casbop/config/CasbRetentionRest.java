/*
 * Reads and saves data-retention settings and starts an immediate purge, answering each request
 * with JSON through CasbCommonRest. saveData and purgeNow each create a TechnicianAuditLog before
 * doing any work, set its message and status on the success or failure path, and record it in a
 * finally block so an audit entry is written before the response goes out. Storing settings is
 * left to RetentionManager, and the purge runs by asking the schedule adapter to execute a named
 * task.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.me.dsp.casb.op.component.config.retention.RetentionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbRetentionRest
{

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	private static volatile CasbRetentionRest instance = null;

	/**
	 * Double-checked locking on the volatile field, so only one instance is ever constructed even
	 * when first calls race.
	 */
	public static CasbRetentionRest getInstance() {
		if (instance == null) {
			synchronized (CasbRetentionRest.class) {
				if (instance == null) {
					instance = new CasbRetentionRest();
				}
			}
		}
		return instance;
	}
	
	/**To get data
	 * @param request
	 * @param response
	 */
	public void getList(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resultJson = new JSONObject();
		try
		{
		    // If getData throws, the empty JSONObject created above is sent, so the client
		    // receives {} with no failure alert.
		    resultJson = RetentionManager.getInstance().getData();
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - getList - Exception : ", ex);
		  }
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}

    /**To save data
     * @param request
     * @param response
     */
	public void saveData(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resultJson = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance();
		// These start as null so the failure branch can still build its message when the exception
		// comes before they are read.
		String auditDataRetentionDays = null;
		String uploadDataRetentionDays = null;
		TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Save Retention Days", "Modification");
		try
		{
			JSONObject inputJson = CasbClientUtils.getJson(request);
			// The retention values for the audit text are read only after this save; if the
			// AUDIT_DATA_PURGE or UPLOAD_DATA_PURGE key is missing, get throws and the failure
			// branch runs even though saveData has already returned.
			RetentionManager.getInstance().saveData(inputJson);
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.saved(rb));
			auditDataRetentionDays = inputJson.get(CasbSystemParams.AUDIT_DATA_PURGE.name()).toString();
			uploadDataRetentionDays = inputJson.get(CasbSystemParams.UPLOAD_DATA_PURGE.name()).toString();
			// The two values fill the message in order, for example "30" for audit data and "90"
			// for upload data.
			String auditMsg = rb.getString("dsp.retention.audit_purge_update_success", new String[]{auditDataRetentionDays,uploadDataRetentionDays});
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Success");
		} catch (Exception ex) {
			// Only the audit value is passed, and it is still null if the failure happened before
			// it was read.
			String auditMsg = rb.getString("dsp.retention.audit_purge_update_failure", new String[]{auditDataRetentionDays});
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			LOGGER.log(Level.INFO, "Casb - saveData - Exception : ", ex);
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
		}finally{
			// Runs on both the success and failure paths, so the audit entry is stored before the
			// response is sent below.
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}

	/**To purge data ASAP
	 * @param request
	 * @param response
	 */
	public void purgeNow(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resultJson = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance(); 
		TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Schedule Purge", "Modification");
		try
		{
			((AdapterScheduleBase)ImplSwitcher.getInstance(AdapterScheduleBase.class)).doScheduledTask("CasbDailyTaskOT");
			// The alert reports the task as scheduled; success here means only that
			// doScheduledTask returned without throwing.
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.scheduled(rb));
			String auditMsg = rb.getString("dsp.retention.purge_schedule_success");
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Success");
		} catch (Exception ex) {
			String auditMsg = rb.getString("dsp.retention.purge_schedule_failure");
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
			LOGGER.log(Level.INFO, "Casb - purgeNow - Exception : ", ex);
		}finally{
			// Records the audit entry whether scheduling succeeded or failed, before the response
			// is written.
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
}

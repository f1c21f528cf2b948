/*
 * Struts dispatch handlers that serve the tenant backup settings and the backup dashboard as JSON.
 * Each handler reads the "req" request parameter, URL-decodes it as UTF-8 and parses it into a
 * JSON object. It then hands fields from that object to BackupSettingsServer or BackupSettingsUtil
 * and prints the returned JSON to the response. The handlers that change state (saving settings,
 * starting a backup, enabling or disabling the backup job) also write an audit entry. They use
 * ADMPAuditHandler when the product is integrated with ADMP, and RMPAuditHandler otherwise. No
 * handler keeps state between calls, and every exception is logged and swallowed.
 */
package com.calvodex.rmp.azure.settings;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class BackupSettingsClient extends DispatchAction {

	public ActionForward getBackupSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {

		try {
			resp.setContentType("application/json;charset=utf-8");
			// A request without tenantId still gets an answer: -1 is passed to the server call in
			// place of a tenant id.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.getWriter().print(BackupSettingsServer.getBackupSettings(params.has("tenantId") ? params.getLong("tenantId") : -1L).toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getBackupSettings() : " + LogWriter.getStackTrace(ex));
		}

		// Returning null tells Struts not to forward anywhere, because the JSON has already been
		// written to the response.
		return null;
	}

	public ActionForward saveBackupSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {

		JSONObject retVal = new JSONObject();
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
 			// The result is printed before the audit steps, so a failure while auditing is only
 			// logged and the client still receives the save result.
 			retVal = new JSONObject(BackupSettingsServer.saveBackupSettings(params));
			resp.getWriter().print(retVal.toString());
            // Parsing the schedule from its string form accepts it whether it arrived as a nested
            // object or as a JSON string.
            JSONObject schedule = new JSONObject(params.get("schedule").toString());
			// The domainId inside the schedule identifies the tenant whose name goes into the
			// audit entry.
			Long domainId = schedule.getLong("domainId");
			// Record the change in the ADMP audit UI when integrated
			String initiator = "admin";
			// In standalone mode the initiator comes from the session's LOGIN_NAME attribute. If
			// that attribute is missing, toString throws and the catch block logs the error.
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
			} else {
				initiator = ADMPAuditHandler.getLoginName(request);
			}
		// Audit status is 1 only when the save result's "d" equals 2. For example, d = 2 records 1
		// and d = 0 records 0. This handler writes an audit entry only in integrated mode.
		if(GeneralUtil.isRMPIntegratedToADMP())
			ADMPAuditHandler.updateADMPAzureAudit(100051L, initiator, TenantConfigUtil.getAllO365TenantName(domainId), 5, retVal.getInt("d") == 2 ? 1 : 0);
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.saveBackupSettings() : "+LogWriter.getStackTrace(ex));
		}

		return null;
	}

	public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {

		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			String initiator = "admin";
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
			} else {
				initiator = ADMPAuditHandler.getLoginName(request);
			}
			// Unlike getBackupSettings, tenantId is required here. If it is missing, getLong
			// throws, nothing is printed, and the exception is only logged.
			long accountId = params.getLong("tenantId");

			// An empty result object counts as success: a length of 0 gives audit status 1, and
			// any returned content gives 0.
			JSONObject jsonObject = BackupSettingsServer.backupNow(accountId, initiator, AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
		if(GeneralUtil.isRMPIntegratedToADMP())
			ADMPAuditHandler.updateADMPAzureAudit(100052L, initiator, TenantConfigUtil.getAllO365TenantName(accountId), RMPAuditHandler.triggerBackup, jsonObject.length() == 0 ? 1 : 0);
		else {
			// The standalone audit names the organization by the TENANT_NAME field of the tenant's
			// stored Azure AD secret.
			String organizationName = TenantConfigurationServer.getAzureAdSecret(accountId).getString("TENANT_NAME");
			RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_BACKUP, initiator, organizationName, 91, jsonObject.length() == 0 ? 1 : 0);
		}
			// The response is written only after auditing, so an audit failure leaves the client
			// with an empty body even though the backup may have started.
			resp.getWriter().print(jsonObject.toString());

		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.backupNow() : " + LogWriter.getStackTrace(ex));
		}

		return null;
	}
	
	@SuppressWarnings("Duplicates")
	public ActionForward getActiveOperationsCount (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// This handler reads the tenant id under the key ACCOUNT_ID rather than tenantId.
			Long accountId = params.getLong("ACCOUNT_ID");
			JSONObject activeBackups = BackupSettingsUtil.getActiveOperationsCount(accountId);
			resp.getWriter().print(activeBackups.toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getActiveOperationsCount() : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	@SuppressWarnings("Duplicates")
	public ActionForward getNextScheduledBackup (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long accountId = params.getLong("TENANT");
			JSONObject activeBackups = new JSONObject();
			// Messages come from the default locale's bundle, not from the locale of the request.
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			long nextSchedule = BackupSettingsUtil.nextBackupSchedule(accountId);
			// A value of -1 means no backup is scheduled. The client then receives ERROR_MSG
			// instead of NEXT_SYNC_TIME.
			if(nextSchedule!=-1) {
				activeBackups.put("NEXT_SYNC_TIME", DateTimeUtil.formatDate(nextSchedule));
			} else {
				activeBackups.put("ERROR_MSG", resourceBundle.getString("rmp.dashboard.ad.no_backup_scheduled"));
			}
			resp.getWriter().print(activeBackups.toString());
		} catch(Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getNextScheduledBackup() : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	@SuppressWarnings("Duplicates")
	public ActionForward getOperationListByCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The whole decoded request object is passed on, so BackupSettingsUtil decides which
			// filters and counts apply.
			JSONObject activeOps = BackupSettingsUtil.prepareOperationList(params);
			resp.getWriter().print(activeOps.toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationListByCount() : " + LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	@SuppressWarnings("Duplicates")
	public ActionForward getOperationsChartData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject activeOps = BackupSettingsUtil.prepareOperationChartData(params);
			resp.getWriter().print(activeOps.toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationsChartData() : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}


	public ActionForward modifyTenantSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {

		JSONObject retVal = new JSONObject();

		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// TO_SET true enables the tenant's backup job and false disables it. The IS_SUCCESS
			// field of the result later sets the audit status.
			retVal = BackupSettingsUtil.modifyTenantSettings(params.getBoolean("TO_SET"), params.getLong("TENANT_ID"));
			resp.getWriter().print(retVal.toString());
			String initiator = "admin";
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
			} else {
				initiator = ADMPAuditHandler.getLoginName(request);
			}
			// TO_SET chooses the audit action in both modes: TO_SET false records
			// disableBackupJob, and IS_SUCCESS false records status 0.
			if(GeneralUtil.isRMPIntegratedToADMP())
			    ADMPAuditHandler.updateADMPAzureAudit(100051L, initiator, TenantConfigUtil.getAllO365TenantName(params.getLong("TENANT_ID")),
			    (params.getBoolean("TO_SET") ? RMPAuditHandler.enableBackupJob : RMPAuditHandler.disableBackupJob), retVal.getBoolean("IS_SUCCESS") ? 1 : 0);
			else {
			String organizationName = TenantConfigurationServer.getAzureAdSecret(params.getLong("TENANT_ID")).getString("TENANT_NAME");
			RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_SETTINGS, initiator, organizationName, (params.getBoolean("TO_SET") ? RMPAuditHandler.enableBackupJob : RMPAuditHandler.disableBackupJob), retVal.getBoolean("IS_SUCCESS") ? 1 : 0);
			}
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.modifyTenantSettings() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
}

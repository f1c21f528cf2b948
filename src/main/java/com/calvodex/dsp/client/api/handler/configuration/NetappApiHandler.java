/*
 * Handles NetApp auditing configuration requests: listing servers, adding or updating one,
 * deleting a server or one of its collectors, validating parts of a setup and fetching details for
 * editing. Each method parses the DATA_OBJECT JSON parameter, delegates to NetappManager or
 * NetappValidatorUtil and sends a JSON reply through JsonResponse. Save and both delete methods
 * then record an internal audit entry whose action code, message key, detail text and server and
 * domain names depend on how the operation ended. Names come from FileServerManager. In those
 * methods the reply is always sent before the audit entry is written, so an audit failure cannot
 * change what the client received.
 */
package com.calvodex.dsp.client.api.handler.configuration;

import com.calvodex.dsp.fileaudit.component.netapp.NetappManager;
import com.calvodex.dsp.fileaudit.component.netapp.NetappValidatorUtil;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NetappApiHandler{
	private static Logger logger = Logger.getLogger(NetappApiHandler.class.getName());
	/**
	 * Volatile so that a thread reading a non-null value in getInstance sees a fully constructed
	 * handler.
	 */
	private static volatile NetappApiHandler instance = null;
	
	/**
	 * Double-checked locking: the unsynchronized check skips locking once the instance exists, and
	 * the second check inside the lock keeps two racing threads from each creating one.
	 */
	public static NetappApiHandler getInstance() {
		if (instance == null) {
			synchronized (NetappApiHandler.class) {
				if (instance == null) {
					instance = new NetappApiHandler();
				}
			}
		}
		return instance;
	}
	
	private NetappApiHandler(){
		
	}
	
	/**
	 * Any exception, including a missing or malformed DATA_OBJECT, is only logged, and this method
	 * then writes no reply.
	 */
	public void getConfiguredNetappList(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		JSONObject conifugredDetails = NetappManager.getConfiguredNetappList(jsonData);
		JsonResponse.getInstance().sendResponse(response, conifugredDetails.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Config server Error", e);
		}
	}
	
	public void saveNetapp(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject returnObj = new JSONObject();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// These defaults describe a successful creation; each branch below overwrites the action
		// and message for its own outcome.
		Long action = TechnicianActionsConstants.CREATE;
		String message = "dsp.fileaudit.netapp.auditing.add_netapp_success";
		String serverName = null;
		String domainName = null;
		String updateDetail = null;
		String additionalDetail = null;
		
		try {
			// The absence of netapp_id means a new server is being added; its presence means an
			// existing one is being edited.
			if(!jsonData.has("netapp_id")) {
				returnObj = NetappManager.addNetapp(jsonData);
				// An add counts as successful only when the result carries the new netapp_id,
				// which is then used to look up the server and domain names for the audit entry.
				if(returnObj != null && returnObj.has("netapp_id")) { 
					message = "dsp.fileaudit.netapp.auditing.add_netapp_success";
					action = TechnicianActionsConstants.CREATE;
					AuditServerObject auditObj = FileServerManager.getInstance().getAuditComputerObject(returnObj.getLong("netapp_id"));
					serverName = auditObj.getAuditServerName(); 
					domainName = auditObj.getDomainName();
				}
				else {
					action = TechnicianActionsConstants.CREATE_FAIL;
					message = "dsp.fileaudit.netapp.auditing.add_netapp_failure";
					// The manager's message field is looked up as a resource bundle key, and the
					// translated text becomes the audit detail.
					updateDetail = rb.getString(returnObj.has("message") ? returnObj.getString("message") : "");
				}
			}else {
				returnObj = NetappManager.updateNetapp(jsonData);
				// The server is looked up before the success check so that the failure branch can
				// still name it in the audit entry.
				AuditServerObject auditObj = FileServerManager.getInstance().getAuditComputerObject(jsonData.getLong("netapp_id"));
					// Only the first of editShare, editSVM and editCollector that is true, checked
					// in that order, chooses the label for the audit detail.
					if((jsonData.has("editShare") && jsonData.getBoolean("editShare"))) {
						updateDetail = rb.getString("dsp.fileaudit.config.netapp.shares");
					}
					else if((jsonData.has("editSVM") && jsonData.getBoolean("editSVM"))) {
						updateDetail = rb.getString("dsp.fileaudit.config.netapp.svm_details");
					}
					else if((jsonData.has("editCollector") && jsonData.getBoolean("editCollector"))) {
						updateDetail = rb.getString("dsp.FileAudit.netapp.netapp_collector_server");
					}
				// An update succeeds only when status is exactly 1; any other value, or no status
				// at all, takes the failure branch.
				if(returnObj != null && returnObj.has("status") && returnObj.getInt("status") == 1) {
					action = TechnicianActionsConstants.UPDATE;
					message = "dsp.fileaudit.netapp.auditing.update_netapp_success";
					serverName = auditObj.getAuditServerName(); 
					domainName = auditObj.getDomainName(); 
				}
				else {
					action = TechnicianActionsConstants.UPDATE_FAIL;
					// A non-null auditObj means the id matched a known server, so the failure is
					// logged against that server with the manager's message as additional detail.
					// Otherwise the id is treated as invalid, the names stay null and the message
					// goes into updateDetail.
					if(auditObj != null) {
					message = "dsp.fileaudit.netapp.auditing.update_netapp_failure";
						serverName = auditObj.getAuditServerName();
						domainName = auditObj.getDomainName();
						additionalDetail = rb.getString(returnObj.has("message") ? returnObj.getString("message") : "");
					}
					else {
						message = "dsp.fileaudit.netapp.auditing.update_netapp_failure_due_to_invalid_params";
						updateDetail = rb.getString(returnObj.has("message") ? returnObj.getString("message") : "");
						serverName = null; 
						domainName = null;
					}
			}
		}	
		}catch(Exception ex) {
			logger.log(Level.SEVERE, "Error while saving netapp", ex);
			// On any exception the reply carries the exception text with status 0. The audit
			// message key is chosen by whether this was an add or an update.
			returnObj.put("message", ex.getMessage());
			returnObj.put("status", 0);
			serverName = null; 
			domainName = null;
			if(!jsonData.has("netapp_id")) {
				message = "dsp.fileaudit.netapp.auditing.create_netapp_failure_due_to_exception";
			}
			else {
				message = "dsp.fileaudit.netapp.auditing.update_netapp_failure_due_to_exception";
			}
			// The exception text is itself used as the resource key for the audit detail.
			updateDetail = rb.getString(returnObj.has("message") ? returnObj.getString("message") : "");
		}
		JsonResponse.getInstance().sendResponse(response, returnObj.toString());
		InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION, action, message, additionalDetail, updateDetail, serverName , domainName, "DATASECURITY PLUS", request);
	}
	
	/**
	 * Server and domain names are read before the delete call so the audit entry can carry them.
	 * The reply starts as success with status 1 and becomes status 0 only when
	 * NetappManager.deleteNetapp throws.
	 */
	public void deleteNetapp(HttpServletRequest request, HttpServletResponse response) throws Exception{
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Long action = TechnicianActionsConstants.DELETE;
		String auditMessage = "dsp.fileaudit.netapp.auditing.delete_netapp_success";
		String serverName = null; 
		String domainName = null;
		String updateDetail = null;
		if(jsonData.has("netapp_id")) {
			Long netappID = jsonData.getLong("netapp_id");
			AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(netappID);
			if(obj != null) {
				serverName = obj.getAuditServerName(); 
				domainName = obj.getDomainName(); 	
			}
		}
		returnListMap.put("message", "dsp.fileaudit.config.netapp.deleted_successfully");
		returnListMap.put("status", 1);
		try {
			NetappManager.deleteNetapp(jsonData);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Netapp server failed to delete", ex);
			String message = "dsp.fileaudit.config.netapp.deleted_failed";
			returnListMap.put("message", message);
			returnListMap.put("status", 0);
			action = TechnicianActionsConstants.DELETE_FAIL;
			// A non-null serverName means the id matched a known server, which picks the plain
			// failure key. An unresolved or missing id picks the due_to_exception key.
			if(serverName != null) {
				auditMessage = "dsp.fileaudit.netapp.auditing.delete_netapp_fail";
			}
			else {
				auditMessage = "dsp.fileaudit.netapp.auditing.delete_netapp_fail_due_to_exception";
			}
			// The same failure key sent to the client is translated and stored as the audit
			// detail.
			updateDetail = rb.getString(message);
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
		InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION, action, auditMessage, null, updateDetail, serverName, domainName, "DATASECURITY PLUS", request);
	}
	
	/**
	 * Deletes one collector of a NetApp server and audits it. The collector's name is looked up
	 * only when the NetApp id resolves and collectorServerID is present, and on success it is the
	 * audit detail. If NetappManager.deleteCollector throws, the reply changes to status 0 and the
	 * detail becomes the translated failure text instead.
	 */
	public void deleteCollector(HttpServletRequest request, HttpServletResponse response) throws Exception{
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		returnListMap.put("message", "dsp.fileaudit.config.netapp.collector_deleted_successfully");
		returnListMap.put("status", 1);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Long action = TechnicianActionsConstants.DELETE;
		String auditMessage = "dsp.fileaudit.netapp.auditing.delete_collector_success";
		String serverName = null; 
		String domainName = null;
		String updateDetail = null;
		if(jsonData.has("netapp_id")) {
			Long netappID = jsonData.getLong("netapp_id");
			AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(netappID);
			if(obj != null) {
				serverName = obj.getAuditServerName(); 
				domainName = obj.getDomainName(); 
				if(jsonData.has("collectorServerID")) {
					Long collectorID = jsonData.getLong("collectorServerID");
					AuditServerObject collectorObj = FileServerManager.getInstance().getAuditComputerObject(collectorID);
					if(collectorObj != null) {
						updateDetail = collectorObj.getAuditServerName();
					}
				}
				
			}
		}	
		try {
			NetappManager.deleteCollector(jsonData);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Netapp collector failed to delete", ex);
			String message = "dsp.fileaudit.config.netapp.collector_deleted_failed";
			returnListMap.put("message", message);
			returnListMap.put("status", 0);
			if(serverName != null) {
				auditMessage = "dsp.fileaudit.netapp.auditing.delete_collector_failed_for_netapp";
			}
			else {
				auditMessage = "dsp.fileaudit.netapp.auditing.delete_collector_failed_due_to_exception";
			}
			action = TechnicianActionsConstants.DELETE_FAIL;
			updateDetail = rb.getString(message);
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
		InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION, action, auditMessage, null, updateDetail , serverName, domainName, "DATASECURITY PLUS", request);
	}
	
	
	/**
	 * Runs the validator for the first flag that is true among validateNetappCifs, validateShare,
	 * validateSVM and validateCollector, in that order. If none is true, an empty JSON object is
	 * sent. Exceptions are not logged; their message is returned with status 0.
	 */
	public void validateNetapp(HttpServletRequest request, HttpServletResponse response) throws Exception{ 
		JSONObject returnObj = new JSONObject();
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			if(jsonData.has("validateNetappCifs") && jsonData.getBoolean("validateNetappCifs")) {
				returnObj = NetappValidatorUtil.validateNetappCifsServer(jsonData);
			}else if(jsonData.has("validateShare") && jsonData.getBoolean("validateShare")) {
				returnObj = NetappValidatorUtil.validateShare(jsonData);
			}else if(jsonData.has("validateSVM") && jsonData.getBoolean("validateSVM")) {
				returnObj = NetappValidatorUtil.validateSVM(jsonData);
			}else if(jsonData.has("validateCollector") && jsonData.getBoolean("validateCollector")) {
				returnObj = NetappValidatorUtil.validateCollector(jsonData);
			}
		} catch (Exception ex) {
			returnObj.put("message", ex.getMessage());
			returnObj.put("status", 0);	
		}
		JsonResponse.getInstance().sendResponse(response, returnObj.toString());
	}
	
	/**
	 * Chooses the detail by whether editCollector, editSVM or editShare is present, whatever its
	 * value, unlike saveNetapp, which tests the boolean. editSVM and editShare both return the SVM
	 * details, and with none of the keys the full configured details are returned.
	 */
	public void getConfiguredNetappDetail(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject detail = new JSONObject();
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long netappID = jsonData.getLong("netapp_id");
			if(jsonData.has("editCollector")) {
				// editCollector also needs collectorServerID; without it getLong throws, and the
				// catch below returns that message with status 0.
				detail = NetappManager.getCollectorDetail(netappID, jsonData.getLong("collectorServerID"));
			}else if(jsonData.has("editSVM")) {
				detail = NetappManager.getSVMDetails(netappID);
			}else if(jsonData.has("editShare")) {
				detail = NetappManager.getSVMDetails(netappID);
			}else {
				detail = NetappManager.getConfiguredNetappDetails(netappID);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while saving netapp", ex);
			detail.put("message", ex.getMessage());
			detail.put("status", 0);	
		}
		JsonResponse.getInstance().sendResponse(response, detail.toString());
	}
}

/*
 * Exposes CA certificate operations as request handlers: fetching defaults or details for
 * regeneration, listing CAs for a dropdown, downloading, regenerating, creating and deleting CAs,
 * and importing an uploaded certificate. Each handler reads the request body as JSON through
 * CasbClientUtils and hands the work to CAManager, CertManager or CKManager. The changing handlers
 * share one order of steps: they reject demo mode first, fill a TechnicianAuditLog with Success or
 * Failure in try and catch, and record it in finally, so every attempt is audited before the reply
 * is written. The read-only handlers log exceptions and still reply with whatever JSON they had
 * built. The upload handler alone replies with an HTML script that writes its JSON into a field of
 * the parent window.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.ca.CAManager;
import com.calvodex.dsp.casb.component.config.ca.CertManager;
import com.calvodex.dsp.casb.component.config.ck.CKManager;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless handler shared by all requests through getInstance; all per-request data lives in
 * local variables.
 */
public class CasbListCARest {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance never sees a partly
	 * constructed instance.
	 */
	private static volatile CasbListCARest instance = null;
	
	/**
	 * Double-checked locking: the lock is taken only while the instance is still null, and the
	 * second check stops two racing threads from each creating one.
	 */
	public static CasbListCARest getInstance() {
		if (instance == null) {
			synchronized (CasbListCARest.class) {
				if (instance == null) {
					instance = new CasbListCARest();
				}
			}
		}
		return instance;
	}
	
	public void getValuesForCARegenerate(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		try {
			// A missing caID key or unreadable JSON jumps to the catch, and the client then
			// receives an empty object.
			JSONObject inputJson = CasbClientUtils.getJson(request);
			String caIDStr = inputJson.get("caID").toString();
			// The placeholders "new" and "popup" both ask for default values for a fresh CA; any
			// other value must parse as a numeric CA id.
			if(caIDStr.equals("new") || caIDStr.equals("popup")) {
				resultJson = CAManager.getInstance().getDefaultValuesForNewCA("");
				}
			else {
				resultJson = CAManager.getInstance().getCADetailsForRegenerate(Long.parseLong(caIDStr));
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - getValuesForCARegenerate - Exception : ", ex);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void getCAListForDropdown(HttpServletRequest request, HttpServletResponse response) {
		JSONArray resultArray = new JSONArray();
		JSONObject resultJson = new JSONObject();
		try {
			// The first dropdown entry becomes the preselected CA_CERT_NAME, and an empty list
			// yields an empty name rather than an index error.
			resultArray = CasbClientUtils.getJSONArrayForDropdown(CAManager.getCACertList());
			resultJson.put("CA_LIST", resultArray);
			if(resultArray.length()>0) {
				resultJson.put("CA_CERT_NAME", resultArray.getJSONObject(0).get("value").toString());
			}
			else {
				resultJson.put("CA_CERT_NAME", "");
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - getCAListForDropdown - Exception : ", ex);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void downloadCA(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject inputJson = CasbClientUtils.getJson(request);
			
			// Either the id or the name identifies the CA; an id sent as the literal text "null"
			// counts as absent.
			String caid = inputJson.get("ca_id") == null ? null : inputJson.get("ca_id").toString(),
				caname = inputJson.get("name") == null ? null : inputJson.get("name").toString();
				
			long caId = 0L;
			// The name is used only when no usable id was given. If both are absent,
			// parseLong(null) throws NumberFormatException, which is only logged.
			if ((caid == null || caid.equals("null")) && caname != null) {
				caId = CAManager.getCAID(caname);
			} else {
				caId = Long.parseLong(caid);
			}
			// The certificate is written to the response by CAManager; no JSON reply is sent, and
			// on failure the response may be left empty.
			CAManager.downloadCACert(caId, response);
		}
		catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - downloadCA - Exception : ", ex);
		}
	}
	
	
	public void regenerateCA(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance();
		String old_ca_name = null ;
		String new_ca_name =null;
		// Created before the try so that the finally block can record it whatever the outcome.
		TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Regenerate CA Certificate", "Modification");
		try {
			if (ServerUtils.isDemo()) {
        		throw new Exception("DEMO_BLOCKED");// No I18N
        	}
			JSONObject inputJson = CasbClientUtils.getJson(request);
			old_ca_name =	inputJson.getString("old_ca_name");	
			new_ca_name = inputJson.getString("new_ca_name");
			// The default self-generated CA may be regenerated, but only under its existing name,
			// so its new_ca_name must match exactly.
			if(old_ca_name.equals("CalvoDexSelfGeneratedCACertificate")) {
				if(!old_ca_name.equals(new_ca_name))	
			throw new Exception("DEFAULT_CA_CERT_NAME_CANNOT_BE_CHANGED");
			}	
			CAManager.changeCA(inputJson);
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.regeneratedCa(rb));
			String auditStatus = rb.getString("dsp.cp.ca.regenerate_success", new String[] {old_ca_name.toString(),new_ca_name.toString()});
			auditLog.setMessage(auditStatus);
			auditLog.setStatus("Success");
		}
		catch (Exception ex) {
			// String.valueOf renders names that were never read as "null", so the failure message
			// can be built even when parsing failed early.
			String auditStatus = rb.getString("dsp.cp.ca.regenerate_failure", new String[] {String.valueOf(old_ca_name),String.valueOf(new_ca_name)});
			auditLog.setMessage(auditStatus);
			auditLog.setStatus("Failure");
			LOGGER.log(Level.INFO, "Casb - regenerateCA - Exception : ", ex);
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
		}
		finally {
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void createCACert(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		JSONObject certDetails = new JSONObject();
		String caCertName = null;
		AdapterI18NBase rb = I18NUtils.getInstance();
		TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Create CA Certificate", "Addition");
		try {
			if (ServerUtils.isDemo()) {
        		throw new Exception("DEMO_BLOCKED");
        	}
			JSONObject inputJson = CasbClientUtils.getJson(request);
			// The duplicate-name check comes before any keystore or certificate is created, so a
			// rejected name leaves nothing behind.
			if (CAManager.isDupCaName(inputJson)){
        		throw new Exception("DUP_CA_CERT");
			}
			// optString with a null default lets a create request omit OLD_CA_NAME; the
			// default-name rule applies only when it is present.
			String oldCaName = inputJson.optString("OLD_CA_NAME", null);
			String newCaName = inputJson.optString("CA_NAME", null);
			if(oldCaName != null) {
				if(oldCaName.equals("CalvoDexSelfGeneratedCACertificate")) {
					if(!oldCaName.equals(newCaName)) {
						throw new Exception("DEFAULT_CA_CERT_NAME_CANNOT_BE_CHANGED");
					}
				}
			}
			CertManager cacert = new CertManager();
			// The keystore must exist before createCACert runs, and the details it returns are
			// what get stored in the database.
			cacert.createCertKeystore(inputJson);
			certDetails = cacert.createCACert(inputJson);	
			Long caID = CAManager.addCAEntryinDB(certDetails);
			caCertName = certDetails.getString("CA_NAME");
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.generatedCa(rb));
			// The refreshed list, the new id and a dropdown object for the new name let the client
			// select the just-created CA without a second request.
			JSONArray resultArray = CasbClientUtils.getJSONArrayForDropdown(CAManager.getCACertList());
			resultJson.put("CA_LIST", resultArray);
			resultJson.put("caID", caID);
			resultJson.put("CA_CERT_OBJ", CasbClientUtils.getDropdownObj(caCertName, caCertName));
			String auditMsg = rb.getString("dsp.cp.ca.create_success", new String[]{caCertName});
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Success");
		}
		catch (Exception ex) {
			// The failure message has no name argument, because the certificate name may never
			// have been read.
			String auditMsg = rb.getString("dsp.cp.ca.create_failure");
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			LOGGER.log(Level.INFO, "Casb - createCACert - Exception : ", ex);
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
		}
		finally {
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void deleteCA(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance();
		Long caID = null;
		String caName = null;
		TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Delete CA Certificate", "Deletion");
		try {
			if (ServerUtils.isDemo()) {
        		throw new Exception("DEMO_BLOCKED");// No I18N
        	}
			JSONObject inputJson = CasbClientUtils.getJson(request);
			// The two arrays are matched by index, so name_list must be at least as long as
			// ca_id_list.
			JSONArray caIdList = inputJson.getJSONArray("ca_id_list");
			JSONArray caNameList = inputJson.getJSONArray("name_list");
			for(int i=0; i<caIdList.length(); i++) {
				caID = caIdList.getLong(i);
				caName = caNameList.getString(i);
				// Finding the default CA stops the loop with an exception, and ids before it in
				// the list have already been passed to checkAndDeleteCA.
				if(caName.equals("CalvoDexSelfGeneratedCACertificate"))
				{
					throw new Exception("DEFAULT_CA_CANNOT_BE_DELETED");
				}
				CAManager.checkAndDeleteCA(caID);
			}
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
			// Only the last processed name appears in the audit message; an empty id list leaves
			// caName null.
			String auditMsg = rb.getString("dsp.cp.ca.delete_success",new String[]{caName});
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Success");
		}
		catch (Exception ex) {
			// Here caName is the entry being processed when the failure happened, or null if
			// parsing failed before the loop.
			String auditMsg = rb.getString("dsp.cp.ca.delete_failure",new String[]{caName});
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
			LOGGER.log(Level.INFO, "Casb - deleteCA - Exception : ", ex);
		}
		finally {
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}

	public void uploadCert(HttpServletRequest request, HttpServletResponse response) {
		final String METHOD_NAME = "Casb - uploadCert";
		InputStream fip = null;
		JSONObject returnJson = new JSONObject();
		PrintWriter out = null;
		List<String> certNameList= new ArrayList<>();
		AdapterI18NBase rb = I18NUtils.getInstance();
		TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Import Certificate", "Addition");
		try {
			if (ServerUtils.isDemo()) {
				throw new Exception("DEMO_BLOCKED");
			}
			// The cast assumes the servlet request was wrapped by the security filter that parses
			// multipart uploads.
			SecurityRequestWrapper secrequest = (SecurityRequestWrapper) request;
			UploadedFileItem item = secrequest.getMultipartParameter("wg-cacert-manual");
			if (item == null) {
				throw new Exception("EMPTY_CERT_UPLOAD");
			}
			File formFile = item.getUploadedFile();
			fip = new FileInputStream(formFile);
			// For a FileInputStream, available() is the number of unread bytes, so a zero-length
			// upload is treated as a failed upload.
			if (fip.available() > 0) {
				CKManager.getInstance().createNewCertificateEntry(fip, certNameList);
				returnJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.success(rb));
				// The certificate name is the first entry createNewCertificateEntry adds to
				// certNameList, or "-" when it adds none.
				String certName = certNameList.isEmpty() ? "-" : certNameList.get(0);
				String auditMsg = rb.getString("dsp.cp.ck.create_success", new String[] {certName});
				auditLog.setMessage(auditMsg);
				auditLog.setStatus("Success");
			} else { 
				throw new Exception("File Upload Failed"); // No I18N
			}
		}
		catch(CertificateException ex) {
			// An invalid certificate gets a fixed localized message instead of the exception text,
			// and null is passed as the second argument.
			String certName = certNameList.isEmpty() ? "-" : certNameList.get(0);
			String auditMsg = rb.getString("dsp.cp.ck.create_failure", new String[] {certName});
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			returnJson = CasbClientUtils.getFailureAlertJSON(CasbMessages.opFailed(rb) + " " + rb.getString("dsp.webgateway.config.cert_trust_store.invalid_cert"), null);
			LOGGER.log(Level.INFO, METHOD_NAME + " - Exception : ", ex);
		}
		catch (Exception ex) {
			returnJson = CasbClientUtils.getFailureAlertJSON(ex);
			String certName = certNameList.isEmpty() ? "-" : certNameList.get(0);
			String auditMsg = rb.getString("dsp.cp.ck.create_failure", new String[] {certName});
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			LOGGER.log(Level.INFO, METHOD_NAME + " - Exception : ", ex);
		}
		finally {
			// The stream is closed before the reply is written, whether the import succeeded or
			// failed.
			CasbCommonUtils.checkAndClose(fip);
			try {
				// Auditing runs in its own try so that an audit failure cannot stop the reply
				// below from being sent.
				String certName = certNameList.isEmpty() ? "-" : certNameList.get(0);
				auditLog.setNewValue(certName);
				TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.BOTH);
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, METHOD_NAME + " - Tech Audit - Exception : ", ex);
			}
			try {
				// The reply is an HTML script rather than JSON, and it sets the value of the
				// ck-upload-status element in the parent window.
				response.setContentType("text/html"); // No I18N
				out = response.getWriter();
				// Escape the JSON so it stays inside the single-quoted script string
				String safeJson = returnJson.toString().replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c");
				String retScript = "<script> "; // No I18N
				retScript += "window.parent.$('#ck-upload-status').val('" + safeJson + "');"; // No I18N
				retScript += "</script>"; // No I18N
				out.write(retScript);
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, METHOD_NAME + " - UnExpected Error while responding to cert upload - Exception : ", ex);
			}
		}
	}
	
}

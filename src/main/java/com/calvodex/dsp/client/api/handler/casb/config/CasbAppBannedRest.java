/*
 * Servlet handlers manage banned-service domains through AppBannedManager, passing the list tag
 * "ab" and the tables CASBBannedServices and CASBDomainsReview. A domain list is staged under a
 * reviewId, then committed with addReviewedData, trimmed row by row, or discarded as a whole, and
 * open reviews can be listed. Each handler turns a JSON request body into a manager call and sends
 * the resulting alert JSON through CasbCommonRest. Every handler except showOpenReviews refuses to
 * act on a demo server. Only delete and addReviewedData write a technician audit entry, in a
 * finally block.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.aa.AppManager;
import com.calvodex.dsp.casb.component.config.ab.AppBannedManager;
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbAppBannedRest {
	
	private static volatile CasbAppBannedRest instance = null;
	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * Double-checked locking on the class; the volatile field makes the published instance visible
	 * to threads that skip the lock.
	 */
	public static CasbAppBannedRest getInstance() {
		if (instance == null) {
			synchronized (CasbAppBannedRest.class) {
				if (instance == null) {
					instance = new CasbAppBannedRest();
				}
			}
		}
		return instance;
	}
	
	
	public void delete(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		// Category, action and type are fixed here; the message and status are filled in on the
		// success or failure path before the finally block writes the entry.
		TechnicianAuditLog auditLog= new TechnicianAuditLog("Configuration Settings", "Delete Domains", "Deletion");
		AdapterI18NBase rb = I18NUtils.getInstance();
		JSONArray idList = new JSONArray();
		try {  
			// The demo check throws inside try, so a demo server gets a failure alert and a
			// Failure audit entry.
			if (ServerUtils.isDemo()) 
				throw new Exception("DEMO_BLOCKED");
		
			JSONObject requestJSON = CasbClientUtils.getJson(request);
			idList = requestJSON.getJSONArray("list");
			// Deletes the ids in "list" from CASBBannedServices; a missing or non-array "list"
			// throws before anything is deleted.
			AppBannedManager.getInstance().deleteEntry("CASBBannedServices", idList);
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
			String auditMsg = rb.getString("dsp.applications.ab.delete_success");
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Success");
		} catch (Exception ex) {
			String auditMsg = rb.getString("dsp.applications.ab.delete_failure");
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			LOGGER.log(Level.INFO, "Casb - delete - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);		
		}
		finally {
			// Always runs, so each call records exactly one audit entry before the response is
			// written.
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request,AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	
	public void review(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		try 
		{
			AdapterI18NBase rb = I18NUtils.getInstance();
			if (ServerUtils.isDemo()) 
				throw new Exception("DEMO_BLOCKED");
		
			JSONObject requestJSON = CasbClientUtils.getJson(request);
			// The staged review is keyed by the returned id, which goes back to the client as
			// "reviewId" for later calls.
			String reviewId= AppBannedManager.getInstance().reviewDomains(requestJSON.get("domain_input").toString(), "ab");
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.success(rb));
			resultJson.put("reviewId", reviewId);
		} 
		catch (Exception ex) 
		{
			LOGGER.log(Level.INFO, "Casb - review - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);	
		}
		
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void deleteReviewedData(HttpServletRequest request, HttpServletResponse response){
		JSONObject resultJson = new JSONObject();
		 try 
		 {
			 if (ServerUtils.isDemo()) 
					throw new Exception("DEMO_BLOCKED");
			 
			 AdapterI18NBase rb = I18NUtils.getInstance();	
			 JSONObject requestJSON = CasbClientUtils.getJson(request);	
			 // Targets the staged rows in CASBDomainsReview, not the banned list itself.
			 AppBannedManager.getInstance().deleteEntry("CASBDomainsReview", requestJSON.getJSONArray("list"));
			 resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
			
			 // Checks what is left under the review after this deletion. If nothing remains, the
			 // review is deleted too, and isAllEntriesDeleted true tells the client that the
			 // review is gone.
			 Boolean isAllEntriesDeleted = ! AppBannedManager.getInstance().isEntriesPresent(requestJSON.get("reviewId").toString());
			 resultJson.put("isAllEntriesDeleted",isAllEntriesDeleted);
			 if(isAllEntriesDeleted){
				 AppBannedManager.getInstance().deleteOpenReview(requestJSON.get("reviewId").toString());
			}
		 
		 } catch (Exception ex) {
				LOGGER.log(Level.INFO, "Casb - deleteReviewedData - Exception : ", ex);
				resultJson= CasbClientUtils.getFailureAlertJSON(ex);
				
			}
		 CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
		 
	}
	
	public void addReviewedData(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		TechnicianAuditLog auditLog= new TechnicianAuditLog("Configuration Settings", "Add Reviewed Domains", "Addition");
		AdapterI18NBase rb = I18NUtils.getInstance();
		String reviewID = null;
		// Kept outside try so the failure audit message can name the domains; it is null if the
		// error comes before the cache read.
		String domainListUI= null;
		String key = null;
		try 
		{
			 if (ServerUtils.isDemo()) 
					throw new Exception("DEMO_BLOCKED");
			 
			 JSONObject requestJSON = CasbClientUtils.getJson(request);
			 reviewID =requestJSON.get("reviewId").toString();
			 // Cache key is the reviewId with "_ab" appended, for example "7" becomes "7_ab"; the
			 // lookup uses AppManager, the same class the authorized handler uses.
			 key = reviewID+"_ab";
			 domainListUI = AppManager.getReviewDomainListFromCache(key,reviewID);
			 // Commits the staged review into the banned list; the domain list was read before
			 // this call, so both audit messages can show it.
			 AppBannedManager.getInstance().addToDB(reviewID, "ab");
			 resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.added(rb));
			 String auditMsg = rb.getString("dsp.applications.ab.add_success",new String[]{domainListUI});
    		 auditLog.setMessage(auditMsg);
    		 auditLog.setStatus("Success");		
		}
		catch(Exception ex)
		{
			String auditMsg = rb.getString("dsp.applications.ab.add_failure",new String[]{domainListUI});
    		auditLog.setMessage(auditMsg);
    		auditLog.setStatus("Failure");
			LOGGER.log(Level.INFO, "Casb - addReviewedData - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);	
		}
		finally 
		{
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void showOpenReviews(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		try {
			JSONObject requestJSON = CasbClientUtils.getJson(request);
			// Time zone comes from the request before the list is built and is cleared in finally;
			// optString gives an empty string when TIME_ZONE is missing.
			CasbTechnicianTimeZone.setInThreadLocal(requestJSON.optString("TIME_ZONE"));
			// Success alert with an empty message, holding the list under "openReviews"; any
			// exception replaces it with a failure alert.
			resultJson = CasbClientUtils.getSuccessAlertJSON("");
			resultJson.put("openReviews", AppBannedManager.getInstance().showOpenReviews("ab"));
		} catch (Exception ex) {	
			LOGGER.log(Level.INFO, "Casb - showOpenReviews - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);
		} finally {
			CasbTechnicianTimeZone.clearFromThreadLocal();
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void deleteOpenReview(HttpServletRequest request, HttpServletResponse response){ 
		JSONObject resultJson = new JSONObject();
		try 
		{
			 if (ServerUtils.isDemo()) 
					throw new Exception("DEMO_BLOCKED");
			 
			 AdapterI18NBase rb = I18NUtils.getInstance();	
			 JSONObject requestJSON = CasbClientUtils.getJson(request);	
			 // Removes the entire open review in one call, whatever staged rows it still holds.
			 AppBannedManager.getInstance().deleteOpenReview(requestJSON.get("reviewId").toString());
			 resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.INFO, "Casb - deleteOpenReview - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
		
	}

}

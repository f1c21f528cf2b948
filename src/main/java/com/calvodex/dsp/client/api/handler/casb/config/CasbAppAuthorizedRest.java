/*
 * Servlet handlers manage authorized-service domains through AppAuthorizedManager, passing the
 * list tag "aa" and the tables CASBAuthorizedServices and CASBDomainsReview. Each handler parses
 * the JSON body with CasbClientUtils.getJson and turns the manager call into a success or failure
 * alert JSON. It then sends that JSON through CasbCommonRest. The reviewId that review puts in its
 * response is the key that addReviewedData, deleteReviewedData and deleteOpenReview read back from
 * their own requests. Every handler except showOpenReviews refuses to act on a demo server. Only
 * delete and addReviewedData record a technician audit entry.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.aa.AppAuthorizedManager;
import com.calvodex.dsp.casb.component.config.aa.AppManager;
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

public class CasbAppAuthorizedRest {
	
	private static volatile CasbAppAuthorizedRest instance = null;
	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * The outer null check skips locking once the instance exists; the inner check stops two
	 * threads that both saw null from each building one.
	 */
	public static CasbAppAuthorizedRest getInstance() {
		if (instance == null) {
			synchronized (CasbAppAuthorizedRest.class) {
				if (instance == null) {
					instance = new CasbAppAuthorizedRest();
				}
			}
		}
		return instance;
	}
	
	public void delete(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		// The entry starts with fixed category, action and type labels; message and status are set
		// by whichever path runs, and the entry is written in finally.
		TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings","Delete Domains","Deletion");
		AdapterI18NBase rb = I18NUtils.getInstance();
		JSONArray idList = new JSONArray();
		try {  
			// Throwing here sends demo servers down the catch path, so they get a failure alert
			// and a Failure audit entry and nothing is deleted.
			if (ServerUtils.isDemo()) 
				throw new Exception("DEMO_BLOCKED");
		
			JSONObject requestJSON = CasbClientUtils.getJson(request);
			// getJSONArray throws when "list" is missing or is not an array, which also ends in
			// the failure path.
			idList = requestJSON.getJSONArray("list");
			AppAuthorizedManager.getInstance().deleteEntry("CASBAuthorizedServices", idList);
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
			String auditMsg = rb.getString("dsp.applications.aa.delete_success");
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Success");
		} catch (Exception ex) {
			String auditMsg = rb.getString("dsp.applications.aa.delete_failure");
			auditLog.setMessage(auditMsg);
			auditLog.setStatus("Failure");
			LOGGER.log(Level.INFO, "Casb - delete - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);		
		}
		finally
		{
			// Runs on success and failure alike, so each call writes one audit record before the
			// response is sent.
			TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request,AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	
	public void review(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		try {
			AdapterI18NBase rb = I18NUtils.getInstance();
			if (ServerUtils.isDemo()) 
				throw new Exception("DEMO_BLOCKED");
			
			JSONObject requestJSON = CasbClientUtils.getJson(request);
			// get throws when "domain_input" is absent; any other value is turned into text by
			// toString before the manager sees it.
			String reviewId= AppAuthorizedManager.getInstance().reviewDomains(requestJSON.get("domain_input").toString(), "aa");
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.success(rb));
			// The client has to send this id back as "reviewId" to add, trim or discard the
			// review.
			resultJson.put("reviewId", reviewId);
			
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - review - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);	
		}
		
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void deleteReviewedData(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		 try {
			 if (ServerUtils.isDemo()) 
					throw new Exception("DEMO_BLOCKED");
			 
			 AdapterI18NBase rb = I18NUtils.getInstance();	
			 JSONObject requestJSON = CasbClientUtils.getJson(request);	
			 // Removes rows from the review staging table CASBDomainsReview, not from
			 // CASBAuthorizedServices.
			 AppAuthorizedManager.getInstance().deleteEntry("CASBDomainsReview", requestJSON.getJSONArray("list"));
			 resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
			 
			 // When the last staged row is gone, the now empty open review is deleted as well, and
			 // the flag tells the client. Example: a review with two rows whose ids are both sent
			 // in "list" leaves no entries, so the flag is true and the review is dropped.
			 Boolean isAllEntriesDeleted = ! AppAuthorizedManager.getInstance().isEntriesPresent(requestJSON.get("reviewId").toString());
			 resultJson.put("isAllEntriesDeleted",isAllEntriesDeleted);
			 if(isAllEntriesDeleted)
				 AppAuthorizedManager.getInstance().deleteOpenReview(requestJSON.get("reviewId").toString());
			
		 } catch (Exception ex) {
				LOGGER.log(Level.INFO, "Casb - deleteReviewedData - Exception : ", ex);
				resultJson= CasbClientUtils.getFailureAlertJSON(ex);
				
			}
		 CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
		 
	}
	
	public void addReviewedData(HttpServletRequest request, HttpServletResponse response) { 
		JSONObject resultJson = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance();
		// Declared before try so the catch block can put domainListUI in the failure message; if
		// the failure happens before the cache lookup, that argument is null.
		String reviewID = null;
		String domainListUI= null;
		String key = null;
		TechnicianAuditLog auditLog= new TechnicianAuditLog("Configuration Settings", "Add Reviewed Domains", "Addition");
		try 
		{
			 if (ServerUtils.isDemo()) 
					throw new Exception("DEMO_BLOCKED");
			 
			 JSONObject requestJSON = CasbClientUtils.getJson(request);
			 reviewID =requestJSON.get("reviewId").toString();
			 // For reviewId "42" the cache key is "42_aa"; the banned handler builds the same
			 // shape of key with "_ab".
			 key = reviewID+"_aa";
			 // Read before addToDB, so the domain list is already in hand for the failure message
			 // if addToDB throws.
			 domainListUI = AppManager.getReviewDomainListFromCache(key,reviewID);
			 AppAuthorizedManager.getInstance().addToDB(reviewID, "aa");
			 resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.added(rb));
			 String auditMsg = rb.getString("dsp.applications.aa.add_success",new String[]{domainListUI});
    		 auditLog.setMessage(auditMsg);
    		 auditLog.setStatus("Success");		
		}
		catch(Exception ex)
		{
			
			String auditMsg = rb.getString("dsp.applications.aa.add_failure",new String[]{domainListUI});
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
			// Built first with an empty message so that openReviews can be added to it; an
			// exception replaces the whole object with a failure alert.
			resultJson = CasbClientUtils.getSuccessAlertJSON("");
			JSONObject requestJSON = CasbClientUtils.getJson(request);
			// optString yields an empty string when TIME_ZONE is absent; the value is cleared in
			// finally so it does not remain on this thread.
			CasbTechnicianTimeZone.setInThreadLocal(requestJSON.optString("TIME_ZONE"));
			resultJson.put("openReviews", AppAuthorizedManager.getInstance().showOpenReviews("aa"));
		} catch (Exception ex) {	
			LOGGER.log(Level.INFO, "Casb - showOpenReviews - Exception : ", ex);
			resultJson= CasbClientUtils.getFailureAlertJSON(ex);
		}
		finally 
		{
			CasbTechnicianTimeZone.clearFromThreadLocal();
		}
		CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
	}
	
	public void deleteOpenReview(HttpServletRequest request, HttpServletResponse response) { 
		JSONObject resultJson = new JSONObject();
		try 
		{
			 if (ServerUtils.isDemo()) 
					throw new Exception("DEMO_BLOCKED");
			 
			 AdapterI18NBase rb = I18NUtils.getInstance();	
			 JSONObject requestJSON = CasbClientUtils.getJson(request);	
			 // Drops the whole review whether or not staged rows remain, unlike
			 // deleteReviewedData, which drops it only once it is empty.
			 AppAuthorizedManager.getInstance().deleteOpenReview(requestJSON.get("reviewId").toString());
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

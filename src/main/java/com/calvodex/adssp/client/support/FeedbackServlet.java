/*
 * Exposes feedback and support actions as request methods on one shared instance. Each method
 * turns request parameters, or the whole request, into a call on FeedbackHandler or FeedbackUtil
 * and writes the JSON result to the response. Exceptions are logged at INFO and not rethrown.
 * attachLogs and getFeedbackStatus still write a JSON body on failure. The other methods write
 * inside their try block, so a failure leaves the body unwritten by them.
 */
package com.calvodex.adssp.client.support;

import com.calvodex.ads.fw.feedback.FeedbackHandler;
import com.calvodex.ads.fw.feedback.FeedbackUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FeedbackServlet 
{
	
	private static Logger logger = Logger.getLogger(FeedbackServlet.class.getName());
	
	/**
	 * Single instance, filled by getInstance with double-checked locking; the private constructor
	 * keeps other classes from creating more.
	 */
	private static volatile FeedbackServlet instance = null;

 	public static FeedbackServlet getInstance()
 	{
 		if(instance == null)
 		{
 			synchronized (FeedbackServlet.class)
 			{
 				if (instance == null)
 				{
 					instance = new FeedbackServlet();
 				}
 			}
 		}
 			return instance;
 	}

	private FeedbackServlet()
	{
	}

	public void attachLogs(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Starts as an empty object so a failure still sends {}.
		JSONObject status = new JSONObject();
		try{
			JSONObject feedbackParams = new JSONObject();
			// Only these two parameters are forwarded; a missing one leaves its key absent, since
			// org.json's put with a null value stores nothing.
			feedbackParams.put("FROM_ADDRESS", request.getParameter("FROM_ADDRESS"));		// No I18N
			feedbackParams.put("MAIL_CONTENT", request.getParameter("MAIL_CONTENT"));		// No I18N
			status = FeedbackHandler.attachLogs(feedbackParams);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while processing attachLogs: ", e);		// No I18N
		}
		CommonUtil.setResponseJSON(response, status.toString());
	}
	
	/**
	 * This method is used to get the feedback status of the given feedback details
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getFeedbackStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject stats = new JSONObject();
		try{
			// A missing feedbackDetails parameter becomes an empty JSON object; malformed JSON
			// throws, and the empty stats object is sent instead.
			String feedbackDetails = request.getParameter("feedbackDetails")!=null?request.getParameter("feedbackDetails"):"{}";		// No I18N
			JSONObject feedbackParams = new JSONObject(feedbackDetails);
			stats = FeedbackHandler.getFeedbackStatus(feedbackParams);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in action while getting feedback status:", e);		// No I18N
		}
		CommonUtil.setResponseJSON(response, stats.toString());
	}
	
	public void updateFeedbackSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			// Same defaulting as getFeedbackStatus, but a parse or handler failure sends no body,
			// because the write sits inside the try.
			String feedbackDetails = request.getParameter("feedbackDetails")!=null?request.getParameter("feedbackDetails"):"{}";		// No I18N
			JSONObject feedbackParams = new JSONObject(feedbackDetails);
			JSONObject status = FeedbackHandler.updateFeedbackSettings(feedbackParams);
			CommonUtil.setResponseJSON(response, status.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in action while updating feedback status:", e);		// No I18N
		}
	}
	
	public void checkConnectivity(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			JSONObject status = new JSONObject();
			// The URL to test is read from the stored feedback parameters, and optString gives an
			// empty string if SUPPORT_FORM_URL is absent.
			String site = FeedbackUtil.getFeedbackParams(new String[]{"SUPPORT_FORM_URL"}).optString("SUPPORT_FORM_URL");
			// Reachability is reported under sSTATUS and failure under eSTATUS, each with a
			// resource key.
			if(FeedbackUtil.checkConnection(site)){
				status.put("sSTATUS", "ads.feedback.site_connectivity_available");   //No I18N
			}
			else{
				status.put("eSTATUS", "ads.feedback.site_connectivity_unavailable");   //No I18N
			}
			CommonUtil.setResponseJSON(response, status.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in checkConnectivity:", e);
		}
	}
	
	public void submitForm(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			// The whole request is handed over rather than selected parameters, and the handler's
			// status object becomes the body.
			JSONObject status = FeedbackHandler.submitForm(request);
			CommonUtil.setResponseJSON(response, status.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while submitting feedback form:", e);		// No I18N
		}
	}
	
	public void submitTalkBack(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			JSONObject status = FeedbackHandler.submitTalkback(request);
			CommonUtil.setResponseJSON(response, status.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while submitting feedback form:", e);		// No I18N
		}
	}
	
	public void loadTalkBack(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			// The custom fields from FeedbackUtil are sent unchanged as the JSON body.
			JSONObject hiddenFields = FeedbackUtil.getCustomFields();
			CommonUtil.setResponseJSON(response, hiddenFields.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while submitting feedback form:", e);		// No I18N
		}
	}
	

}

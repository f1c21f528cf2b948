/*
 * Serves the support page: product and license details, community forum and announcement feeds,
 * log collection and upload, the rating reminder, and viewing or changing system parameters and
 * environment details. loadFeeds fetches JSON from the community API and reduces each topic to
 * title, author, link and publish date. compressLogs passes the request through isInvalidRequest,
 * which converts and checks its fields, and starts an upload only for the default admin and only
 * while no other upload runs. Replies are JSON, with eSTATUS holding an error key and sSTATUS a
 * success key.
 */
package com.calvodex.adssp.client.support;

import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.support.ProductEnvDetails;
import com.calvodex.adssp.server.support.logsupload.BonitasUpload;
import com.calvodex.adssp.server.support.logsupload.LogsUploadListener;
import com.calvodex.adssp.server.support.utils.LogsUploadUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportServlet {
	private static final Logger LOGGER = Logger.getLogger(SupportServlet.class.getName());

	/**
	 * Requests ten forum topics, matching the count of ten that loadFeeds reads for FORUM.
	 */
	private static String forumURL = "https://community.example/portal/api/communityTopics?portalId=PORTAL_ID&from=1&limit=10&categoryId=24000259278015";

	/**
	 * Requests five announcement topics; loadFeeds keeps every entry the reply contains.
	 */
	private static String announcementURL = "https://community.example/portal/api/communityTopics?portalId=PORTAL_ID&from=1&limit=5&categoryId=24000259278015&type=ANNOUNCEMENT";
	private static volatile SupportServlet instance = null;

	/**
	 * Same double-checked lazy singleton as in the update handler: the locked second test prevents
	 * two instances.
	 */
	public static SupportServlet getInstance() {
		if (instance == null) {
			synchronized (SupportServlet.class) {
				if (instance == null) {
					instance = new SupportServlet();
				}
			}
		}
		return instance;
	}
	private SupportServlet() {
	}

	/**
	 * optString makes a missing build number or version an empty string rather than an error.
	 */
	public void getProductDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject json = new JSONObject();
			Properties props = CommonUtil.getProductDetails();
			JSONObject productDetails = JSONUtil.getJSONObject(props);
			json.put("PRODUCT_BUILD_NO", productDetails.optString("product.build_number"));
			json.put("PRODUCT_VERSION", productDetails.optString("product.version"));
			LicenseManager licenseMgr = LicenseManager.getInstance();
			boolean isFreeTool = licenseMgr.isFreeTool();
			String supportType = licenseMgr.getLicenseProperty("SupportType","Type");
			String country = licenseMgr.getLicenseProperty("LicenseDetails", "country");
			json.put("IS_FREE_TOOL",isFreeTool);
			// True only when the license support type is exactly "Premium", compared
			// case-sensitively.
			json.put("IS_PREMIUM_SUPPORT", !StringUtil.isEmpty(supportType) && "Premium".equals(supportType) ? true : false);
			// An empty country in the license falls back to United States.
			json.put("COUNTRY",StringUtil.isEmpty(country) ? "United States" : country);
			CommonUtil.setResponseJSON(response, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * TYPE selects the feed; FORUM and ANNOUNCEMENT are the only values that set a URL.
	 */
	public void loadFeeds(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String feedType = request.getParameter("TYPE");
		String feedURL="";
		if (feedType.equals("FORUM")) {
			feedURL = forumURL;
		}
		if (feedType.equals("ANNOUNCEMENT")) {
			feedURL = announcementURL;
		}
		String feedLink = "https://community.example/portal/community/topic/";
		JSONObject returnFeedObj = new JSONObject();
		InputStream stream = null;
		URLConnection connection=null;
		try {
			connection = ADSURLConnection.openADSURLConnection(feedURL);
			stream = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
			String jsonString = readAll(rd);
			JSONObject feedData = new JSONObject(jsonString);
			JSONArray feedArray = feedData.optJSONArray("data");
			// FORUM reads exactly ten entries; if the reply holds fewer, getJSONObject throws and
			// the catch writes the still empty result object.
			int maxFeedCount = feedType.equals("FORUM") ? 10 : feedArray.length();

			JSONArray requiredFeeds = new JSONArray();

			for (int i = 0; i < maxFeedCount; i++) {
				JSONObject obj = feedArray.getJSONObject(i);
				JSONObject reqData = new JSONObject();
				reqData.put("title", obj.opt("subject"));
				reqData.put("author", obj.optJSONObject("creator").optString("name"));
				reqData.put("link", feedLink + obj.optString("permalink", null));
				reqData.put("publishedDate", obj.opt("createdTime"));
				requiredFeeds.put(reqData);
			}
			// FEEDS is set only after every entry is built, so a failure part way never sends a
			// partial list.
			returnFeedObj.put("FEEDS", requiredFeeds);
			CommonUtil.setResponseJSON(response, returnFeedObj.toString());
		} catch (Exception e) {
			// On any failure the client still gets a JSON object, empty because FEEDS was not yet
			// set.
			CommonUtil.setResponseJSON(response, returnFeedObj.toString());
			e.printStackTrace();
		} finally {
			// Closing the underlying stream is enough; the reader built on it holds no other
			// resource.
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Reads one char at a time until -1; each read returns a single UTF-16 unit, so the cast keeps
	 * surrogate pairs intact.
	 */
	private static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	/**
	 * Every exception here, including a failed validation, reaches the client as the wrong_file
	 * status.
	 */
	public void compressLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestJSONObject = new JSONObject();
		JSONObject responseJSONObject = new JSONObject();
		try {
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestJSONObject);
			if (isInvalidRequest(requestJSONObject)) {
				// A bare exception is thrown only to reach the catch and its wrong_file status.
				throw new Exception();
			}
			// getLong throws when ADMP_SESSION_LOGIN_ID is missing from the parsed request, which
			// also ends in wrong_file.
			if (!ADSSPRoleHandler.isDefaultAdmin(requestJSONObject.getLong("ADMP_SESSION_LOGIN_ID"))) {
				responseJSONObject = new JSONObject().put("eSTATUS", "adssp.support.permission_denied");
			} else if (!LogsUploadListener.isRunning()) {
				// The reply carries the upload status read right after the upload starts, not its
				// final result.
				LogsUploadListener.initiateUpload(requestJSONObject);
				LogsUploadListener.getLastUploadStatus(responseJSONObject);
			} else {
				responseJSONObject.put("eSTATUS", "adssp.support.upload_process_running_on_another_session");
			}
		} catch (Exception e) {
			responseJSONObject.put("eSTATUS", "adssp.support.wrong_file");
			LOGGER.log(Level.SEVERE, "Exception while executing LogsUploadListener.compressLog " + e.getMessage(), e);
		}
		CommonUtil.setResponseJSON(response, responseJSONObject.toString());
	}

	public void getLastUploadStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		try {
			LogsUploadListener.getLastUploadStatus(responseObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":: Exception in SupportServlet.getLastUploadStatus ::" + e.getMessage(), e);
			// A non-empty exception message is itself sent as the error key; otherwise the generic
			// key is used.
			responseObject.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Rewrites the request object in place, turning string fields into typed values, and returns
	 * true when any check fails. Example: SELECTED_LOGGERS of "[]" becomes an empty array and
	 * makes the request invalid.
	 */
	private boolean isInvalidRequest(JSONObject requestJSONObject) throws Exception {
		// USER_CONSENT is only converted ("true" in any case gives true); it is not part of the
		// validity check.
		requestJSONObject.put("USER_CONSENT", Boolean.parseBoolean(requestJSONObject.optString("USER_CONSENT")));
		// A missing or non-array value makes JSONArray throw, which compressLogs reports as
		// wrong_file.
		requestJSONObject.put("SELECTED_LOGGERS", new JSONArray(requestJSONObject.optString("SELECTED_LOGGERS")));
		requestJSONObject.put("END_TIME", TimeZoneUtil.getDateLong(requestJSONObject.optLong("END_TIME")));
		// An absent START_TIME is passed to the date conversion as 0.
		requestJSONObject.put("START_TIME", TimeZoneUtil.getDateLong((requestJSONObject.opt("START_TIME") == null || requestJSONObject.opt("START_TIME") == "0") ? 0 : requestJSONObject.optLong("START_TIME")));
		return ((!StrUtil.isValidEmailID(requestJSONObject.optString("FROM_ADDRESS"))) || requestJSONObject.optJSONArray("SELECTED_LOGGERS").isEmpty() || requestJSONObject.optLong("END_TIME") <= 0 || requestJSONObject.optLong("START_TIME") < 0);
	}

	/**
	 * Each entry's CLIENT_VALUE is read under a key equal to its own index, so element 2 of
	 * loggersListOption must hold key "2"; SERVER_VALUE is that index.
	 */
	public void getLoggersList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject log = new JSONObject();
		JSONObject requestJSONObject = new JSONObject();
		// Sits outside the try, so a parse failure propagates to the caller instead of producing
		// eSTATUS.
		com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestJSONObject);
		try {
			JSONArray loggersListUIValue = new JSONArray();
			for (int index = 0; index < LogsUploadUtil.loggersListOption.length(); index++) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("CLIENT_VALUE", LogsUploadUtil.loggersListOption.getJSONObject(index).getString(String.valueOf(index)));
				jsonObject.put("SERVER_VALUE", index);
				loggersListUIValue.put(jsonObject);
			}
			log.put("LOGGERS_LIST", loggersListUIValue);
			LogsUploadListener.getPreviousUploadFailureStatus(log);
		}catch (Exception exc) {
			log.put("eSTATUS", "adssp.support.error_getting_loggerslist");
			LOGGER.log(Level.SEVERE, "Exception while executing getLoggersList " + exc.getMessage(), exc);
		}
		// Added after the try, so the reply carries README_URL even when building the list failed.
		log.put("README_URL", BonitasUpload.readMeUrl);
		CommonUtil.setResponseJSON(response, log.toString());
	}

	public static void askMeLater(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// Ten days ahead: 1000*60*60*24*10 is 864,000,000 ms, which still fits in an int
			// before widening to the long sum.
			Long time = System.currentTimeMillis() + (1000 * 60 * 60) * 24 * 10;
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),
			"PRODUCT_RATING_LATER_TIME", time.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isRated() throws Exception {
		// Any stored PRODUCT_RATING value, whatever it is, counts as rated.
		return CommonUtil.getProductParamValue("PRODUCT_RATING") != null ? true : false;
	}

	public static void getSystemParams (HttpServletRequest request, HttpServletResponse response){
		JSONArray paramslist=new JSONArray();
		try {			
			// On failure the exception is only logged and no body is written.
			paramslist=ADSSPPersUtil.getAllSystemParams();
			CommonUtil.setResponseJSON(response, paramslist.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getSystemParams : "+e.getMessage(),e);
		}
	}
	
	/**
	 * Updates at most one parameter per request: the first request parameter name found in the
	 * allowed list. Example: with parameters a and b where only b is allowed, b is updated.
	 */
	public static void updateSystemParams (HttpServletRequest request, HttpServletResponse response){
		JSONObject status=new JSONObject();
		String paramName="";
		String paramValue="";
		Enumeration<String> requestParameterNames = request.getParameterNames();
		ArrayList<String> ALLOWED_PARAMS = new ArrayList<String>(Arrays.asList(ADSSPPersUtil.ALLOWED_PARAMS));
		while (requestParameterNames.hasMoreElements()) {
			paramName = requestParameterNames.nextElement();
			if (ALLOWED_PARAMS.contains(paramName)) {
				paramValue = request.getParameter(paramName);
				break;
			}
		}	
		try {
			// Only parameters from the allowed list may be updated
			if (!ALLOWED_PARAMS.contains(paramName)) {
				throw new Exception("Parameter not allowed : " + paramName);
			}
			ADSSPPersUtil.updateSyMParameter(paramName, paramValue);
			status.put("sSTATUS", "adssp.support.system_params.add_update.success");
		} catch (Exception e) {
			status.put("eSTATUS", "adssp.common.text.unexpected_error");
			LOGGER.log(Level.SEVERE, "Exception in updateSystemParams : "+e.getMessage(),e);
		}finally{
			// Written in finally so both the success and the error path reply.
			CommonUtil.setResponseJSON(response, status.toString());;
		}		
	}
	
	public static void getProductEnvDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject envDetails=new JSONObject();
		try {
			envDetails=ProductEnvDetails.getProductEnvDetails();
			CommonUtil.setResponseJSON(response, envDetails.toString());
		} catch (Exception e) {
			// Logged without the stack trace, and no body is written on failure.
			LOGGER.log(Level.SEVERE,"Exception in getProductDetails :" +e.getMessage());
		}
	}
	
	public static void exportEnvDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject status=new JSONObject();
		try {
			// The export runs on the server; the client receives only the status key.
			ProductEnvDetails.exportEnvDetails(); 
			status.put("sSTATUS", "adssp.support.env_details.export_success");
		}catch (Exception e) {
			status.put("eSTATUS", "adssp.common.text.unexpected_error");
			LOGGER.log(Level.SEVERE, "Exception in exportEnvDetails : "+e.getMessage(),e);
		}finally{
			CommonUtil.setResponseJSON(response, status.toString());;
		}
	}
}

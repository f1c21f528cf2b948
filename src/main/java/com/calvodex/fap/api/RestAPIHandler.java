/*
 * Routes REST requests by URL path to handler methods found by reflection from persisted mapping
 * rows. A single lazily created instance reads DspRestApiMapping once, in its constructor. It
 * resolves each row's class singleton and its (request, response) method into one of three
 * path-keyed tables chosen by TAB_NAME. For regular-tab rows it also builds a role-to-API-id table
 * from DspRestApiRoleMapping. execute serves regular paths after a role check, demo blocking and
 * usage tracking, while executeAgentRequest and executeRevProxyRequest serve the agent and
 * secure-server tables with no role check and invalidate the session. Each returns a status code
 * (200, 404, or 401 from execute) for its caller, while handler output goes straight to the
 * response.
 */
package com.calvodex.fap.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RestAPIHandler {
	
	/**
	 * Volatile so that the double-checked creation in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile RestAPIHandler instance = null;
	private static final Logger CLIENT_LOGGER = Logger.getLogger("ClientLogger");
	/**
	 * These path-keyed tables are filled only in the constructor. Each value holds the handler
	 * object, its Method, the demo-block flag, the tracker feature id and the API id under the key
	 * constants below.
	 */
	private Hashtable<String, Hashtable<String, Object>> apiMapping; 
	private Hashtable<String, Hashtable<String, Object>> agentApiMapping; 
	private Hashtable<String, Hashtable<String, Object>> secureServerApiMapping; 
	/**
	 * Maps a role id to the API ids that role may call; validateAdmin consults it.
	 */
	private Hashtable<Long, ArrayList<Long>> roleMapping; 
	private static final String CLASS_INSTANCE = "CLASS_INSTANCE";
	private static final String METHOD_INSTANCE = "METHOD_INSTANCE";
	private static final String GET_INSTANCE_METHOD = "getInstance";
	private static final String ISDEMOBLOCKED = "isDemoBlocked";
	private static final String ME_TRACKER_FEATURE_ID = "meTrackerFeatureID";
	private static final String API_ID = "API_ID";


	public static RestAPIHandler getInstance() {
		if (instance == null) {
			synchronized (RestAPIHandler.class) {
				if (instance == null) {
					instance = new RestAPIHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * If loading fails, the instance is still created with empty tables, so every lookup then
	 * falls through to 404.
	 */
	private RestAPIHandler() {
		apiMapping = new Hashtable<String, Hashtable<String, Object>>();
		agentApiMapping = new Hashtable<String, Hashtable<String, Object>>();
		secureServerApiMapping = new Hashtable<String, Hashtable<String, Object>>();
		roleMapping = new Hashtable<Long, ArrayList<Long>>();

		try {
			initializeAPIMap();
		} catch (Exception ex) {
			CLIENT_LOGGER.log(Level.SEVERE, "Exception while initialing RestAPI map", ex);
		}
	}

	private void initializeAPIMap() {
		try {
			// Both tables are read in full with no criteria; role rows are filtered per API in
			// memory further down.
			DataObject dataObject = CommonUtil.getPersistence().get("DspRestApiMapping", (Row) null);
			DataObject roleMApDobj =  CommonUtil.getPersistence().get("DspRestApiRoleMapping", (Row) null);
			Iterator iterator = dataObject.getRows("DspRestApiMapping");
			while (iterator.hasNext()) {
				// Each row is guarded on its own, so one bad class or method name is logged and
				// skipped without stopping the rest.
				try{
					Row row = (Row) iterator.next();
					String urlPath = (String) row.get("URL_PATH");
					String className = (String) row.get("CLASS_NAME");
					String methodName = (String) row.get("METHOD_NAME");
					Boolean isDemoBlocked = (Boolean) row.get("IS_BLOCKED");
					String tabName = (String) row.get("TAB_NAME");
					Long meTrackerFeatureId = (Long) row.get("ME_TRACKER_FEATURE_ID");
					Long apiID = (Long) row.get("UNIQUE_ID");
					try {
						// The named class must expose a public static no-argument getInstance. Its
						// result becomes the receiver for every later call to the handler method.
						Class<?> caller = Class.forName(className);
						Class<?>[] argTypes = new Class[] { };
						Method getInstanceMethod = caller.getMethod(GET_INSTANCE_METHOD, argTypes);
						Object obj = getInstanceMethod.invoke(caller);
						
						argTypes = new Class[] { HttpServletRequest.class, HttpServletResponse.class };
						// The handler must be public and take exactly (HttpServletRequest,
						// HttpServletResponse); otherwise getMethod throws and the row is skipped.
						Method executionMethod = caller.getMethod(methodName, argTypes);
						
						Hashtable<String, Object> mappingInfo = new Hashtable<String, Object>();
						mappingInfo.put(CLASS_INSTANCE, obj);
						mappingInfo.put(METHOD_INSTANCE, executionMethod);
						// Hashtable rejects null values, so a row whose IS_BLOCKED,
						// ME_TRACKER_FEATURE_ID or UNIQUE_ID is null throws here and is logged and
						// skipped.
						mappingInfo.put(ISDEMOBLOCKED, isDemoBlocked);
						mappingInfo.put(ME_TRACKER_FEATURE_ID, meTrackerFeatureId);
						mappingInfo.put(API_ID, apiID);
						// TAB_NAME picks the table, and a null TAB_NAME throws and skips the row.
						// A later row with the same URL_PATH in the same table replaces the
						// earlier one.
						if(tabName.equals("agentData")){
							CLIENT_LOGGER.log(Level.SEVERE,"agent urlPath"+urlPath);
							agentApiMapping.put(urlPath, mappingInfo);
							continue;
						}
						else if(tabName.equals("secureServerData")){
							CLIENT_LOGGER.log(Level.SEVERE,"SecureServer urlPath"+urlPath);
							secureServerApiMapping.put(urlPath, mappingInfo);
							continue;
						}
						else {
							apiMapping.put(urlPath, mappingInfo);
						}
						
						// Role mappings are kept only for the regular API tab
						Criteria apicri =  new Criteria(Column.getColumn("DspRestApiRoleMapping", "API_ID") , row.get("UNIQUE_ID") , QueryConstants.EQUAL);
						// Role rows match when their API_ID equals this row's UNIQUE_ID. Each
						// match appends that id to its role's list, so repeated role rows give
						// repeated entries.
						Iterator roleMapIterator =roleMApDobj.getRows("DspRestApiRoleMapping", apicri);
							while (roleMapIterator != null && roleMapIterator.hasNext()) {
								Row roleMapRow = (Row) roleMapIterator.next();
								Long role_id = (Long) roleMapRow.get("ROLE_ID");
								if (!roleMapping.containsKey(role_id)) {
									ArrayList<Long> apiKeys = new ArrayList<Long>();
									roleMapping.put(role_id, apiKeys);
								}
								roleMapping.get(role_id).add((Long) roleMapRow.get("API_ID"));
							}
					}
					catch (Exception ex) {
						CLIENT_LOGGER.log(Level.SEVERE, "No Method for RestAPI Call Row " + row, ex);
					}
					}
					catch (Exception ex) {
						CLIENT_LOGGER.log(Level.SEVERE, "Exception while initialing RestAPI map for ", ex);
					}
			}
			CLIENT_LOGGER.log(Level.INFO, " Rest API map initialized in RestAPIHandler");
		} 
		catch (Exception ex) {
			CLIENT_LOGGER.log(Level.SEVERE, "Exception while initialing RestAPI map", ex);
		}
	}


	/**
	 * Access is decided in three steps: role 1 always passes, and other role ids without an entry
	 * in roleMapping are refused. Otherwise the API id must be in the role's list, and role 2 is
	 * also refused any method whose text contains AdminHandler. Example: role 3 mapped to [5, 7]
	 * may call API 7 but not API 9.
	 */
	private boolean validateAdmin(Long apiID ,String className,	HttpServletRequest request) {
		HttpSession session = request.getSession();
		Long roleID =(Long) session.getAttribute("FAP_SESSION_ROLE_ID");
		Long serverID = (Long) session.getAttribute("FAP_SESSION_LOGIN_ID");
		if(roleID != null && roleID==1)
			return true;
		if(roleMapping.containsKey(roleID)){
			ArrayList<Long> roleApiList= roleMapping.get(roleID);
			// className is Method.toString() from execute, which includes the declaring class
			// name, so the AdminHandler test matches on the handler's class.
			if( roleApiList == null || !(roleApiList.contains(apiID)) || ( roleID !=null && roleID ==2 && className.contains("AdminHandler") )){
				return false;
			}
			return true;
		}
		return false;
	}
	
	public int executeRevProxyRequest(HttpServletRequest request, HttpServletResponse response) {
		int errCode = HttpServletResponse.SC_OK;
		// The greedy match strips everything up to the last /api/proxy/; for example,
		// /app/api/proxy/status becomes /status.
		String urlPath = request.getRequestURI().replaceFirst(".*/api/(proxy)/", "/");
		try {
			Hashtable<String, Object> mappingInfo = secureServerApiMapping.get(urlPath);
			if (mappingInfo != null) {
				Object obj = mappingInfo.get(CLASS_INSTANCE);
				Method executionMethod = (Method) mappingInfo.get(METHOD_INSTANCE);
				executionMethod.invoke(obj, request, response);
			} else {
				CLIENT_LOGGER.log(Level.INFO, "RestAPI unavailable for " + urlPath);
				errCode = HttpServletResponse.SC_NOT_FOUND;
			}
			// Invalidation happens after every proxied call that reaches this line, including a
			// 404, but an exception from the handler skips it.
			HttpSession agentSession = request.getSession();
			agentSession.invalidate();
		} catch (Exception ex) {
			// ACCESS DENIED failures are logged by message only, without a stack trace, and any
			// exception leaves the returned code at 200.
			if(ex.getMessage()!=null && ex.getMessage().contains("ACCESS DENIED")){
				CLIENT_LOGGER.log(Level.SEVERE, "Exception while executing RestAPI ", ex.getMessage());
			}
			else{
				CLIENT_LOGGER.log(Level.SEVERE, "Exception while executing RestAPI ", ex);
			}
		}
		return errCode;
	}


	public int executeAgentRequest(HttpServletRequest request, HttpServletResponse response) {
		int errCode = HttpServletResponse.SC_OK;
		String urlPath = request.getRequestURI().replaceFirst(".*/api/(agent)/", "/");
		CLIENT_LOGGER.log(Level.FINE, "url:"+urlPath);
		try {
			Hashtable<String, Object> mappingInfo = agentApiMapping.get(urlPath);
			if (mappingInfo != null) {
				Object obj = mappingInfo.get(CLASS_INSTANCE);
				Method executionMethod = (Method) mappingInfo.get(METHOD_INSTANCE);
				executionMethod.invoke(obj, request, response);
			} else {
				CLIENT_LOGGER.log(Level.INFO, "RestAPI unavailable for " + urlPath);
				errCode = HttpServletResponse.SC_NOT_FOUND;
			}
		} catch (Exception ex) {
			if(ex.getMessage()!=null && ex.getMessage().contains("ACCESS DENIED")){
				CLIENT_LOGGER.log(Level.SEVERE, "Exception while executing RestAPI ", ex.getMessage());
			}
			else{
				CLIENT_LOGGER.log(Level.SEVERE, "Exception while executing RestAPI ", ex);
			}
		}
			// This runs after the catch, so the agent session is invalidated whether or not the
			// handler threw.
			HttpSession agentSession = request.getSession();
			agentSession.invalidate();
		return errCode;
	}
	
	public int execute(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		int errCode = HttpServletResponse.SC_OK;
		// Only the first /api/json/ or /api/xml/ segment is replaced, and any leading context is
		// kept: /api/json/users becomes /users, and /ctx/api/xml/users becomes /ctx/users.
		String urlPath = request.getRequestURI().replaceFirst("/api/(json|xml)/", "/");
		try {
			Hashtable<String, Object> mappingInfo = apiMapping.get(urlPath);
			if (mappingInfo != null) {
				Object obj = mappingInfo.get(CLASS_INSTANCE);
				Method executionMethod = (Method) mappingInfo.get(METHOD_INSTANCE);
				Long apiID = (Long) mappingInfo.get(API_ID);
				// The role check runs before the demo check, so a refused user gets the
				// isUserInvalid JSON and a 401 return even on a demo server.
				if(!validateAdmin(apiID,executionMethod.toString(),request)){
					try {
						JSONObject jObj  = new JSONObject();
						jObj.put("isUserInvalid",  Boolean.TRUE);
						jObj.put("message",  rb.getString("fap.common.user_not_allowed"));
						JsonResponse.getInstance().sendResponse(response, jObj.toString());
						return HttpServletResponse.SC_UNAUTHORIZED;
					}
					catch (Exception ex) {
						CLIENT_LOGGER.log(Level.INFO, "Exception in validating ", ex);
						return HttpServletResponse.SC_UNAUTHORIZED;
					}
				}
				// On a demo server, a blocked API answers with the isDemoVersion JSON and never
				// runs the handler, yet the method still returns 200.
				if (CommonUtil.isDemo() && (boolean) mappingInfo.get(ISDEMOBLOCKED)) {
					JSONObject jObj  = new JSONObject();
					jObj.put("isDemoVersion", Boolean.TRUE);
					jObj.put("message", rb.getString("fap.common.demo.action_not_permitted"));
					JsonResponse.getInstance().sendResponse(response, jObj.toString());
					CLIENT_LOGGER.log(Level.INFO, "Demo Site Rest API call blocked", new String[] { urlPath, obj.getClass().getName(), executionMethod.getName() });
				} 
				else {
					if(!urlPath.contains("agentData")){
						CLIENT_LOGGER.log(Level.INFO, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[] { urlPath, obj.getClass().getName(), executionMethod.getName() });
						try{
							// A feature id above zero counts a click for that feature, -1 records
							// the request URL with its parameters, and other values record
							// nothing. Tracker failures are only logged, so they never stop the
							// handler call.
							Long featureID = (Long) mappingInfo.get(ME_TRACKER_FEATURE_ID);
							if (featureID != null && featureID > 0) {
									DspMeTrackerManager.getInstance().updateEmberClicks(featureID);
							} else if (featureID != null && featureID.equals(-1L)) {
									DspMeTrackerManager.getInstance().updateUrlsWithParams(request);
							}
						}
						catch(Exception ex){
							CLIENT_LOGGER.log(Level.INFO, "Error while updating clicks - "+ex.getMessage(), ex);
						}
					}
					executionMethod.invoke(obj, request, response);
					if(!urlPath.contains("agentData")){
						CLIENT_LOGGER.log(Level.FINE, "URL accessed successfully: {0}", urlPath);
					}
				}
			}
			else {
				CLIENT_LOGGER.log(Level.INFO, "RestAPI unavailable for " + urlPath);
				errCode = HttpServletResponse.SC_NOT_FOUND;
			}
		} catch (InvocationTargetException ex) {
				CLIENT_LOGGER.log(Level.SEVERE, "Invocation TargetException while executing RestAPI ", ex);
				Throwable th=ex.getCause();
				th.printStackTrace();
				if(th instanceof Error){
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
				}
				JsonResponse.getInstance().sendResponse(response, "Invalid params called");
		} catch (Exception ex) {
			 CLIENT_LOGGER.log(Level.SEVERE, "Exception while executing RestAPI", ex);
			 JsonResponse.getInstance().sendResponse(response, "Invalid Params called");
		}
		return errCode;
	}


	
}

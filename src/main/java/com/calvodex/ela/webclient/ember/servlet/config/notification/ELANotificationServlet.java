/*
 * Handles POSTed notification requests: the JSON "request" parameter is parsed and its OPERATION
 * value picks a case. Dismissed notifications are tracked per session in the
 * "RemovedNotifications" list. REMOVE_NOTIFICATION appends to that list, GET_REMOVED_NOTIFICATIONS
 * returns it, and CLOSE_CRITICAL_ALERT reads it to decide which actions to fire. Every path ends
 * by writing the ResponseBuilder once, with its status message resolved for the client's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.notification;

import com.calvodex.ads.fw.common.notifications.NotificationHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.notification.ELANotificationHander;
import com.calvodex.ela.server.common.notification.LowCPUNotifier;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class ELANotificationServlet extends HttpServlet{

	/**
	 * Static, so it is shared by every request. It holds notifier names that get an action fired
	 * when the critical alert is closed; at present this is only the name LowCPUNotifier reports.
	 */
	private static String[] invokeActionBeforeRemoveList = {LowCPUNotifier.getNotificationName()};
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp); 
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();				
		
		if (request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				String operation = reqJsonObject.optString("OPERATION",null);
				ArrayList<String> notificationNamesList = null;
				
				// A missing OPERATION gives null, and switching on it throws NullPointerException,
				// which the generic catch turns into status 65535. An unrecognised operation
				// matches no case, so no status or payload is set here.
				switch (operation) {
				
				case "REMOVE_NOTIFICATION":
				{
					String removeNotifierName = reqJsonObject.optString("NOTIFICATION_NAME",null);
					
					try{
						// The unchecked cast fails with ClassCastException if the attribute holds
						// something else; that failure, or any other error from the lookup, falls
						// back to an empty list.
						notificationNamesList = (ArrayList<String>) elarequestHandler.getSessionAttribute("RemovedNotifications");	
					}catch (Exception ex){
						notificationNamesList = new ArrayList<>();
					}
					if (notificationNamesList == null ){
						notificationNamesList = new ArrayList<>();
					}
					// Recurring notifications are cleared through ELANotificationHander instead of
					// being recorded in the session, so GET_REMOVED_NOTIFICATIONS never reports
					// them.
					if(ELANotificationHander.isRecuringNotificationsAvailable(removeNotifierName)) {
						ELANotificationHander.removeRecuringNotificationsToShow(removeNotifierName);
					}
					else {
						notificationNamesList.add(removeNotifierName);
					}
					// The list is stored back so that a newly created list persists. Names are not
					// de-duplicated, so removing "A" twice stores ["A","A"].
					elarequestHandler.setSessionAttribute("RemovedNotifications",notificationNamesList);		
					NotificationHandler.executeAction(new JSONObject().put("NOTIFICATION_NAME", removeNotifierName).put("USER_ID", elarequestHandler.getUserID()));
					if(Arrays.asList(invokeActionBeforeRemoveList).contains(removeNotifierName)) {
						NotificationHandler.executeAction(new JSONObject().put("NOTIFICATION_NAME", removeNotifierName).put("USER_ID", elarequestHandler.getUserID()));
					}
					break;
				}
				case "CLOSE_CRITICAL_ALERT" :
				{
					// Any failure in this block is swallowed, so the response goes out without a
					// status set here.
					try {
						elarequestHandler.setSessionAttribute("ShowCriticalNotification", false);
						notificationNamesList = (ArrayList<String>) elarequestHandler.getSessionAttribute("RemovedNotifications");
						for(String notifier:invokeActionBeforeRemoveList) {
							// This fires for each listed notifier unless the session list already
							// contains it, with a null list counting as empty. Unlike the remove
							// path, no USER_ID is sent.
							if((notificationNamesList != null && !notificationNamesList.contains(notifier)) || notificationNamesList == null)
							NotificationHandler.executeAction(new JSONObject().put("NOTIFICATION_NAME", notifier));
						}
					} catch (Exception e) {}	
					break;
				}
				case "GET_REMOVED_NOTIFICATIONS" :
				{
					JSONObject response = new JSONObject();
					try {
						try{
							notificationNamesList = (ArrayList<String>) elarequestHandler.getSessionAttribute("RemovedNotifications");	
						}catch (Exception ex){
							notificationNamesList = new ArrayList<>();
						}
						if (notificationNamesList == null ){
							notificationNamesList = new ArrayList<>();
						}
						// For example, a session list ["A","B"] produces
						// {"REMOVED_NOTIFICATIONS":["A","B"]}.
						response.put("REMOVED_NOTIFICATIONS", new JSONArray(notificationNamesList));
						responseBuilder.setResponse(response);
					}catch (Exception ex){
						ex.printStackTrace();
					}
					break;
				}
				}
			}  catch (JSONException e) {
				// This catches request text that is not valid JSON.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			 catch(Exception e) {
				 e.printStackTrace();
				 responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			 }
		}
		else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}	
}

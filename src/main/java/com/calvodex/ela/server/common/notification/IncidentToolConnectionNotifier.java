/*
 * Shows a critical, dismissable notification asking for reconnection when AlertUtil reports the
 * ticketing tool connection as down. Unlike the ELANotifier subclasses here, it implements
 * NotificationInterface directly and keeps no stored entry. getNotification builds a new array on
 * each call. The array holds one entry only when the connection is down and the shared adapter
 * grants the user the default action; otherwise it is empty.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.ticketingtools.ELAIMTicketDetailsHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentToolConnectionNotifier implements NotificationInterface, NotificationConstants {

	private static final String NOTIFIER_NAME = "TICKETING_TOOL_STATUS_FAILURE";
	private static final String NOTIFIER_ACTION_NAME = "reConnectTicketingToolConnection";
	private static final String NOTIFIER_MESSAGE_KEY = "ads.notification_center.ticket_failure";
	private static final String NOTIFIER_ACTION_TEXT_KEY = "ads.notification_center.reconfigure_ticketing_tool";
	/**
	 * One handler instance is shared by all notifier instances for the access check.
	 */
	private static IncidentManagementTicketDetailsAdapter imTicketDetailsAdapter = new ELAIMTicketDetailsHandler();
	

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {

		// No result is kept here; every call asks AlertUtil again.
		return !AlertUtil.isTicketConnectionAlive();

	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception {
		
		JSONArray notificationDetails = new JSONArray();
		
		// The connection is checked first, so the access lookup runs only when the connection is
		// down.
		if ( isNotificationAvailable(userId) && imTicketDetailsAdapter.hasAccessforDefaultAction(userId)) {
			
			JSONObject obj = new JSONObject();
			obj.put("ICON", NotificationConstants.Icon.CRITICAL);
			// MESSAGE and ACTION_TEXT carry resource keys rather than translated text.
			obj.put("MESSAGE", NOTIFIER_MESSAGE_KEY);
			obj.put("ACTION_TEXT", NOTIFIER_ACTION_TEXT_KEY);
			obj.put("ACTION", NOTIFIER_ACTION_NAME);
			obj.put("NOTIFICATION_NAME", NOTIFIER_NAME);
			obj.put("NOTIFICATION_ID", 0);
			obj.put("IS_ENABLED", true);
			obj.put("IS_DISMISSABLE", true);
			
			notificationDetails.put(obj);
			
		}
		return notificationDetails;		
	}

	@Override
	public Boolean setNotification(JSONObject jsonObject) throws Exception {

		return null;
	}

	@Override
	public JSONObject notificationAction(JSONObject jsonObject) throws Exception {

		return null;
	}
}

/*
 * Checks whether an on-premise service desk integration has a stored configuration with a username
 * and, if so, raises a critical notification asking the user to reintegrate it.
 * isNotificationAvailable builds its result in a local object and publishes it through the static
 * notificationsArray. The overridden getNotification reads that array instead of the inherited
 * map. getNotification therefore depends on isNotificationAvailable having run first, because
 * notificationsArray starts as null and the loop would throw a NullPointerException.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingToolsNotifier extends ELANotifier{
	
	
	private static final String TICKETING_TOOLS_STATUS = "0"; 						//No I18N
	private static String notificationName = "TICKETING_TOOLS_NOTIFIER"; 			//No I18N
	/**
	 * This array is static, so all instances share it. Each availability check replaces it with a
	 * new array that holds exactly one object.
	 */
	private static JSONArray notificationsArray = null;
	
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		Boolean isNotificationAvailable = false;
		// This local variable hides the inherited notifications field, so results reach callers
		// only through notificationsArray.
		JSONObject notifications = new JSONObject();
		notifications.put(TICKETING_TOOLS_STATUS, new JSONObject());
		notificationsArray = new JSONArray();
		
		// These are the same demo and admin system-property checks used elsewhere. When either
		// property is "true", the query is skipped and the placeholder stays disabled.
		if(!(("true").equals(System.getProperty("demo"))) && !(("true").equals(System.getProperty("isAdminServer"))) ){
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));

			query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter","*"));
			query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig","*"));
			query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration","*"));

			// Both joins are inner joins, on TOOL_ID and then on CONFIG_ID, so a tool row without
			// a linked configuration yields no rows at all.
			query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig",
							new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration",
							new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN));

			Criteria toolNameCriteria = new Criteria(Column.getColumn("ADSIncidentManagementCenter","TOOL_NAME"),"SERVICE_DESK_ONPREMISE", QueryConstants.EQUAL);
			query.setCriteria(toolNameCriteria);
			DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
			// A null or empty result, or a result missing the configuration table, leaves the
			// placeholder empty and the result false.
			if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")){
				// Only the first configuration row is examined, even if several match.
				Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
				JSONObject obj=new JSONObject();
				String username = (String) r.get("USERNAME");
				// A configuration with a null USERNAME does not trigger the notification.
				if(username!=null){
					obj.put("ICON", NotificationConstants.Icon.CRITICAL);
					obj.put("MESSAGE","ads.notification_center.ticketing_tools.sdp_op_api_changes.notification_message");
					obj.put("ACTION_TEXT","ads.notification_center.reintegrate_now");
					obj.put("ACTION","configureTicketingTools");
					obj.put("NOTIFICATION_NAME",notificationName);
					obj.put("NOTIFICATION_ID", Integer.parseInt(TICKETING_TOOLS_STATUS));
					obj.put("IS_DISMISSABLE", true);
					obj.put("IS_ENABLED", true);
					isNotificationAvailable = true;
					notifications.put(TICKETING_TOOLS_STATUS, obj);
				}
			}
		}
		
		// This runs on every path. With no match the stored state is {"0":{"IS_ENABLED":false}}.
		// With a match it rewrites true on the object built above.
		notifications.getJSONObject(TICKETING_TOOLS_STATUS).put("IS_ENABLED", isNotificationAvailable);
		notificationsArray.put(notifications);
		
		return isNotificationAvailable;
	}
	
	@Override
	public JSONArray getNotification(Long userId) throws Exception {
		JSONArray arr = new JSONArray();
		for(int i=0; i < notificationsArray.length(); i++){
			JSONObject job = notificationsArray.getJSONObject(i);
			Iterator itr = job.keys();
			while(itr.hasNext()){
				JSONObject obj = job.getJSONObject((String) itr.next());
				if(obj.optBoolean("IS_ENABLED")){
					arr.put(obj);					
				}
			}
		}
		return arr;
	}

}

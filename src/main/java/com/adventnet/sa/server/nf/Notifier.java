/*
 * Contract for one delivery channel: notify sends for a profile and returns a status JSON, and
 * updateNotificationStatus receives such a status object.
 */
package com.adventnet.sa.server.nf;

import org.json.JSONException;
import org.json.JSONObject;

public interface Notifier {

	
	public JSONObject notify(NotificationProfile notificationProfile,final JSONObject parametersJson)throws JSONException;
	
	public void updateNotificationStatus(final NotificationProfile notificationProfile, final JSONObject parametersJson, final JSONObject statusObject);
	

}

/*
 * Reports when the default admin password has not been changed, for the logged-in user with ID 1.
 * refreshNotificationResult does its work only when AuthUtil returns a credential. It stores a
 * one-entry array when the password is still the default and that user is logged in, and an empty
 * array otherwise. The stored size becomes the count, which decides whether the detailed result
 * carries data or deleteAlert.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultPasswordChangeNotification extends Notification
{
	public DefaultPasswordChangeNotification( Long notificationID ) throws Exception
	{
		super( notificationID );
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dsp.framework.objects.notification.Notification#getNotificationForMailFormat()
	 */
	@Override
	public String getNotificationForMailFormat ( Boolean isHtml ) throws Exception
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dsp.framework.objects.notification.Notification#refreshNotificationResult()
	 */
	@Override
	public Boolean refreshNotificationResult () throws Exception
	{
		// With no credential, the result, count and seen status are left as loaded, yet the method
		// still returns true.
		if( AuthUtil.getUserCredential() != null )
		{
			 JSONArray result = new JSONArray();
			 Long userID = AuthUtil.getUserCredential().getUserId();
			 boolean isDefaultPasswordChanged = ForcePasswordResetHandler.isDefaultAdminPasswordChanged();
			 // Both conditions are needed: for example, user 1 with the password still the default
			 // gives a count of 1, while any other user ID stores an empty result.
			 if( !isDefaultPasswordChanged && userID == 1 )
			 {
				 JSONObject defaultPassObj = new JSONObject();
				 defaultPassObj.put("IS_DEFAULT_PASSWORD_CHANGED", isDefaultPasswordChanged);
				 result.put(defaultPassObj);
			 }
			 // Storing the empty array still writes to the database, clears the seen-status rows
			 // and resets the count to 0.
			 this.setResult(result);
		}
		return true;
	}
	@Override
	public JSONObject getNotificationDetailedResult () throws Exception
	{
		JSONObject resultObj = super.getNotificationDetailedResult();
		resultObj.put("isServerDetail", false);
		// isServerDetail is set to false explicitly, so this alert is not read as a list of
		// servers.
		resultObj.put("isDefaultPasswordChange", true);
		return resultObj;
	}

}

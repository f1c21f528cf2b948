/*
 * Reuses the base Notification data and adds only one thing: its detailed result is flagged
 * isGenericMessage. Alongside it come either the base COUNT, description, time and value fields,
 * or deleteAlert when the count is zero or absent.
 */
package com.calvodex.dsp.framework.objects.notification;

import org.json.JSONObject;

public class DefaultAdminPasswordNotification extends Notification
{
	public DefaultAdminPasswordNotification ( Long notificationID ) throws Exception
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
	 * @see com.calvodex.dsp.framework.objects.notification.Notification#getNotificationResult()
	 */
	@Override
	public JSONObject getNotificationResult () throws Exception
	{
		return super.getNotificationResult();
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dsp.framework.objects.notification.Notification#refreshNotificationResult()
	 */
	@Override
	public Boolean refreshNotificationResult () throws Exception
	{
		return null;
	}
	@Override
	public JSONObject getNotificationDetailedResult () throws Exception
	{
		JSONObject resultObj = super.getNotificationDetailedResult();
		// The flag is set on both branches of the base result, including the deleteAlert case.
		resultObj.put("isGenericMessage", true);
		return resultObj;
	}

}

/*
 * Lists agents that each registered module listener reports as disabled, one entry per server with
 * its localized module name. refreshNotificationResult asks NotificationManager for all listeners,
 * reads the SERVER_LIST array from each listener's disabled-server details, and stores the
 * combined array with setResult. getNotificationForMailFormat renders that stored array as a
 * two-column table of module and server, or as tab-separated text, and
 * getNotificationDetailedResult adds a flag to the superclass result.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.DspModules;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.notification.NotificationListener;
import com.calvodex.dsp.framework.component.notification.NotificationManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentDisabledNotification extends Notification
{
	public AgentDisabledNotification(Long notificationID) throws Exception
	{
		super(notificationID);
	}

	@Override
	public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		StringBuilder sb = new StringBuilder();
		if (this.getCount() > 0) {
			JSONArray mailResult = this.getResult();
			int length = mailResult.length();
			if (isHtml) {
				sb.append("<h4>" + this.getDescription() + ":</h4>");
				sb.append("<table "+tableStyle+"><thead><tr><th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.module_name") + "</th><th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.server_name") + "</th></thead><tbody>");
				for (int index = 0; index < length; index++) {
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append("<tr><td " + th_td_style + ">" + resultObj.get("moduleName") + "</td><td " + th_td_style + ">" + resultObj.get("agentName") + "</td></tr>");
				}
				sb.append("</tbody></table>");
			} else {
				sb.append(this.getDescription() + ":\n");
				sb.append(rb.getString("fap.alert.notification.mail.module_name") + "\t\t|" + rb.getString("fap.alert.notification.mail.server_name") + "\t\t|\n");
				for (int index = 0; index < length; index++) {
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append(resultObj.get("moduleName") + "\t\t|" + resultObj.get("agentName") + "\t\t|\n");
				}
			}
		} else {
			if (isHtml) {
				sb.append("<h4>" + this.getDescription() + ":</h4>");
				sb.append("<p>" + rb.getString("fap.alert.notification.mail.none") + "</p>");
			} else {
				sb.append(this.getDescription() + ":\n");
				sb.append(rb.getString("fap.alert.notification.mail.none") + "\n\n\n");
			}
		}
		return sb.toString();
	}

	@Override
	public JSONObject getNotificationResult() throws Exception
	{
		return super.getNotificationResult();
	}

	@Override
	public Boolean refreshNotificationResult() throws Exception
	{
		ArrayList<NotificationListener> moduleListenerList = NotificationManager.getInstance().getNotificationListenerList();
		JSONArray agentList = new JSONArray();
		for (Iterator<NotificationListener> iter = moduleListenerList.iterator(); iter.hasNext();)
		{
			NotificationListener listener = iter.next();
			JSONArray serverList = new JSONArray();
			try
			{
				JSONObject disbaledServerList = listener.getDisbaledServerDetails();
				// optJSONArray yields null when SERVER_LIST is missing or is not an array, in
				// which case this listener adds no rows.
				if (disbaledServerList.optJSONArray("SERVER_LIST") != null)
				{
					serverList = disbaledServerList.getJSONArray("SERVER_LIST");
				}
			}
			catch (Exception ex)
			{
				// A listener that throws is printed to standard error and keeps its empty list, so
				// one failing module does not stop the others from being read.
				ex.printStackTrace();
			}
			for (int index = 0; index < serverList.length(); index++)
			{
				JSONObject serverDetail = serverList.getJSONObject(index);
				JSONObject status = new JSONObject();
				// Each server entry must hold agentName and a numeric agentID; a missing key or
				// non-numeric ID makes get or getLong throw outside the try block, which aborts
				// the whole refresh.
				status.put("agentName", serverDetail.get("agentName").toString());
				status.put("agentID", serverDetail.getLong("agentID"));
				status.put("moduleName", DspModules.getI18nModuleName(listener.getModuleId()));
				agentList.put(status);
			}
		}
		this.setResult(agentList);
		return Boolean.TRUE;
	}

	@Override
	public JSONObject getNotificationDetailedResult() throws Exception
	{
		JSONObject resultObj = super.getNotificationDetailedResult();
		resultObj.put("isDisbaledServers", Boolean.TRUE);
		return resultObj;
	}
}

/*
 * Flags agents with modules whose last HTTP health sync time is missing or older than a threshold
 * given in hours. refreshNotificationResult walks every agent ID from AgentManager, skips agents
 * without a module, and collects name, ID and sync time of the stale ones into the stored result.
 * getNotificationForMailFormat renders those entries with a formatted last sync time, and
 * getNotificationDetailedResult marks the superclass result as server detail.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentHTTPNotification extends Notification
{
	public AgentHTTPNotification(Long notificationID) throws Exception
	{
		super(notificationID);
	}

	@Override
	public String getNotificationForMailFormat(Boolean isHtml) throws Exception
	{		
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		StringBuilder sb = new StringBuilder();
		if (this.getCount() > 0)
		{
			JSONArray mailResult = this.getResult();
			int length = mailResult.length();
			if(isHtml){
				sb.append("<h4>" + this.getDescription() + ":</h4>");
				sb.append("<table "+tableStyle+"><thead><tr><th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.server_name") + "</th><th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.last_sync_time") + "</th></thead><tbody>");

				for(int index=0; index<length; index++ ) {
					JSONObject resultObj = mailResult.getJSONObject(index);
					// A syncTime of 0 is what refresh stores for a '-' time, so it prints as a
					// dash rather than being formatted as a date.
					Long timeInMilli = Long.parseLong(resultObj.get("syncTime").toString());
					String time = timeInMilli == 0 ? "-" : TimeUtil.formatDate(timeInMilli);
					sb.append("<tr><td " + th_td_style + ">" + resultObj.get("agentName") + "</td><td " + th_td_style + ">" + time + "</td></tr>");
				}
				sb.append("</tbody></table>");
			}
			else{
				sb.append(this.getDescription() + ":\n");
				sb.append(rb.getString("fap.alert.notification.mail.server_name")+"\t\t| "+ rb.getString("fap.alert.notification.mail.last_sync_time") + "\t\t|\n");
				for(int index=0; index<length; index++ ) {
					JSONObject resultObj = mailResult.getJSONObject(index);
					Long timeInMilli = Long.parseLong(resultObj.get("syncTime").toString());
					String time = timeInMilli == 0 ? "-" : TimeUtil.formatDate(timeInMilli);
					sb.append( resultObj.get("agentName") + "\t\t| " + time + "\t\t|\n");
				}
			}

		} else {
			if(isHtml){
				sb.append("<h4>" + this.getDescription() + ":</h4>");
				sb.append("<p>" + rb.getString("fap.alert.notification.mail.none") + "</p>");
			}
			else{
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
		ArrayList<Long> agentIds = AgentManager.getInstance().getAllAgentIDs();
		JSONArray agentList = new JSONArray();
		// getValue() is converted from hours to milliseconds; for example a value of 6 gives 6 ×
		// 3,600,000 = 21,600,000 ms, so agents whose last sync is more than six hours old fall
		// before the cutoff.
		Long httpTime = System.currentTimeMillis() - this.getValue() * 60l * 60l * 1000l;// threshold value is in hours
		for (Long agentId : agentIds)
		{
			AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentId);
			if(!agentObj.hasModule()){
				continue;
			}
			JSONObject agentDetail = new JSONObject();
			HashMap<Object, Object> status = agentObj.getHttpHealthStatus();
			agentDetail.put("agentID", agentObj.getAgentID());
			agentDetail.put("agentName", agentObj.getAgentName());
			// The '-' marker is stored as 0 so that the mail output can parse every syncTime as a
			// long.
			agentDetail.put("syncTime", status.get("time_millis").equals("-") ? 0l : status.get("time_millis"));
			// The '-' test comes first so the short-circuit never parses the dash as a number;
			// agents with a dash or a time strictly before the cutoff are listed.
			if (status.get("time_millis").equals("-") || Long.parseLong(status.get("time_millis").toString()) < httpTime)
			{
				agentList.put(agentDetail);
			}
		}
		this.setResult(agentList);
		return Boolean.TRUE;
	}

	@Override
	public JSONObject getNotificationDetailedResult() throws Exception
	{
		JSONObject resultObj = super.getNotificationDetailedResult();
		resultObj.put("isServerDetail", Boolean.TRUE);
		return resultObj;
	}
}

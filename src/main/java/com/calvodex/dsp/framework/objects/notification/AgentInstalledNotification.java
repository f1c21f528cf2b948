/*
 * Lists agents that have a module but report themselves as not installed.
 * refreshNotificationResult checks every agent ID from AgentManager, skips agents without a
 * module, and stores the name and ID of each uninstalled one through setResult.
 * getNotificationForMailFormat prints those names as a one-column HTML table or text list, falling
 * back to the none message, and getNotificationDetailedResult marks the superclass result as
 * server detail.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentInstalledNotification extends Notification
{
	public AgentInstalledNotification(Long notificationID) throws Exception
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
				sb.append("<table "+tableStyle+"><thead><tr><th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.server_name") + "</th></thead><tbody>");
				for(int index=0; index<length; index++ ) {
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append("<tr><td " + th_td_style + ">" + resultObj.get("agentName") + "</td></tr>");
				}
				sb.append("</tbody></table>");
			}
			else{
				sb.append(this.getDescription() + ":\n");
				sb.append(rb.getString("fap.alert.notification.mail.server_name")+"\t\t|\n");
				for(int index=0; index<length; index++ ) {
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append( resultObj.get("agentName") + "\t\t|\n");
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
		for (Long agentId : agentIds)
		{
			AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentId);
			// Agents without any module are dropped before the installed check, so they never
			// appear even when not installed.
			if(!agentObj.hasModule()){
				continue;
			}
			JSONObject agentDetail = new JSONObject();
			agentDetail.put("agentID", agentObj.getAgentID());
			agentDetail.put("agentName", agentObj.getAgentName());	
			// The detail object is built for every agent with a module but kept only when
			// getIsAgentInstalled() returns false.
			if (!agentObj.getIsAgentInstalled())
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

/*
 * Finds agents that are not running and reports them as a notification. refreshNotificationResult
 * walks every agent known to AgentManager, skips agents without a module, and collects the ID and
 * name of each agent whose status says it is not running. setResult(list) stores that list through
 * NotificationUtil, clears the seen-status rows and sets the count to the list size and the
 * creation time to now. getNotificationForMailFormat then lists the stored names as an HTML table
 * or as text, so a refresh must run first for the mail to show the current state.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.agent.AgentStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentRunningNotification extends Notification
{
	public AgentRunningNotification ( Long notificationID ) throws Exception
	{
		super( notificationID );
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dsp.framework.objects.notification.Notification#getNotificationForMailFormat()
	 */
	@Override
	public String getNotificationForMailFormat ( Boolean isHtml ) throws Exception
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		StringBuilder sb = new StringBuilder();
		
		// The count comes from the last setResult or from the row loaded at construction, and
		// above zero means getResult holds one entry per stopped agent.
		if( getCount() > 0 )
		{
			JSONArray mailResult = getResult();
			int length = mailResult.length();
			
			if( isHtml )
			{
				sb.append("<h4>" + getDescription() + ":</h4>" );
				sb.append("<table "+ tableStyle + ">" +"<thead><tr>" +
						"<th "+ th_td_style+ ">"+rb.getString("fap.alert.notification.mail.server_name")+"</th>" + 
						"</thead><tbody>");
				// Each entry carries the agentName key written by refreshNotificationResult; HTML
				// gets one table row per agent.
				for( int index = 0; index < length; index++)
				{
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append("<tr><td "+th_td_style+">"+resultObj.get("agentName")+"</td></tr>");
				}
				sb.append("</tbody></table>");
			}
			else
			{	
				// The plain text version puts one name per line, each followed by tabs and a pipe.
				sb.append( getDescription() + ":\n" );
				sb.append( rb.getString("fap.alert.notification.mail.server_name") + "\t\t|\n" );
				for( int index = 0; index < length; index++ )
				{
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append(resultObj.get("agentName")+"\t\t|\n");
				}
			}
		}
		else
		{
			// With a zero count, both formats print the description and the localized "none" text
			// in place of a table.
			if( isHtml )
			{
				sb.append("<h4>" + getDescription() + ":</h4>" );
				sb.append("<p>"+ rb.getString("fap.alert.notification.mail.none") +"</p>");
			}
			else
			{
				sb.append( getDescription() + ":\n" );
				sb.append( rb.getString("fap.alert.notification.mail.none") + "\n\n\n");
			}
		}
	    return sb.toString();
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
		ArrayList<Long> agentIds = AgentManager.getInstance().getAllAgentIDs();
		JSONArray agentList = new JSONArray();
		
		for( Long agentId : agentIds )
		{
			AgentObject agentObj = AgentManager.getInstance().getAgentObject( agentId );
			
			// Agents without a module are left out, whatever their status.
			if( !agentObj.hasModule() )
			{
				continue;
			}
			
			JSONObject agentDetail = new JSONObject();
			agentDetail.put("agentID", agentObj.getAgentID());
			agentDetail.put("agentName", agentObj.getAgentName());
			
			AgentStatus agentStatus = agentObj.getStatus();
			// The detail object is built before this check, so for a running agent it is simply
			// dropped; only stopped agents are added.
			if( agentStatus.getIsRunning() ) continue;
			else
			{
				agentList.put(agentDetail);
			}
		}
		// An empty list is also stored, which sets the count to 0, so the detailed result then
		// reports deleteAlert.
		setResult(agentList);
		return true;
	}
	
	@Override
	public JSONObject getNotificationDetailedResult () throws Exception
	{
		JSONObject resultObj = super.getNotificationDetailedResult();
		// Marks the payload as listing servers, added after the base fields built by Notification.
		resultObj.put("isServerDetail", true);
		return resultObj;
	}
}

/*
 * Finds agents whose installed version differs from the current agent build and reports them as a
 * notification. refreshNotificationResult reads the build number once, walks every agent from
 * AgentManager, skips agents without a module, and collects the ID and name of each mismatched
 * agent. setResult stores the list, clears the seen-status rows, and sets the count to the list
 * size and the creation time to now. The mail formatter lists those names as an HTML table or as
 * text, or prints the localized "none" text when the count is zero.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutdatedAgentNotification extends Notification
{
	public OutdatedAgentNotification ( Long notificationID ) throws Exception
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
		
		// A count above zero means the stored result holds one agentName entry per outdated agent.
		if( getCount() > 0 )
		{
			JSONArray mailResult = getResult();
			int length = mailResult.length();
			
			if( isHtml )
			{
				sb.append("<h4>" + getDescription() + ":</h4>" );
				// The table has a single server-name column, styled with the shared tableStyle and
				// th_td_style strings from Notification.
				sb.append("<table "+ tableStyle + ">" +"<thead><tr>" +"<th "+ th_td_style+ ">"+rb.getString("fap.alert.notification.mail.server_name")+"</th></thead><tbody>");
				for( int index = 0; index < length; index++)
				{
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append("<tr><td "+th_td_style+">"+resultObj.get("agentName")+"</td></tr>");
				}
				sb.append("</tbody></table>");
			}
			else
			{	
				// Text mode writes the description, a header line, then one name per line followed
				// by tabs and a pipe.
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
			// With a zero count, only the description and the "none" message are written.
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
		// Read once before the loop, so every agent is compared with the same build number.
		String buildNumber = CommonUtil.getAgentBuildNumber();
		JSONArray agentList = new JSONArray();
		
		for( Long agentId : agentIds )
		{
			AgentObject agentObj = AgentManager.getInstance().getAgentObject( agentId );
			
			// Agents without a module are never reported, even when their version differs.
			if( !agentObj.hasModule() )
			{
				continue;
			}
			
			JSONObject agentDetail = new JSONObject();
			agentDetail.put("agentID", agentObj.getAgentID());
			agentDetail.put("agentName", agentObj.getAgentName());
			
			// The match is by exact string. For a build number of "6100", an agent reporting 6100
			// is left out, while one reporting 6050, or no version at all, is listed.
			if( agentObj.getInstalledVersion() == null || !buildNumber.equals(agentObj.getInstalledVersion().toString()) )
			{
				agentList.put(agentDetail);
			}
		}
		// Stores the list even when it is empty, which sets the count to 0 and makes the detailed
		// result report deleteAlert.
		setResult(agentList);
		return true;
	}
	
	@Override
	public JSONObject getNotificationDetailedResult () throws Exception
	{
		JSONObject resultObj = super.getNotificationDetailedResult();
		// Marks the payload as a server list, matching the running-agent notification.
		resultObj.put("isServerDetail", true);
		return resultObj;
	}
}

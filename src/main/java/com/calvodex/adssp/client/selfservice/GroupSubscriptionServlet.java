/*
 * Serves domain-user group subscription: listing groups, subscribing or unsubscribing, and listing
 * a group's members. The three request handlers each begin with the same checks for the session's
 * login id: module licence, user licence and group availability. If any check fails, the handler
 * replies with only eSTATUS. When an approval workflow is configured for the session's policy,
 * listing marks groups awaiting approval, and subscription requests become workflow requests
 * instead of direct changes. Caught exceptions are printed, and whatever JSON has been collected
 * is still sent.
 */
package com.calvodex.adssp.client.selfservice;

import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSubscriptionServlet {

	private static Logger logger = Logger.getLogger(ChangePasswordServlet.class.getName());
	
	/**
	 * Volatile for the same double-checked lazy creation used in getInstance.
	 */
	private static volatile GroupSubscriptionServlet self = null;
	
	private GroupSubscriptionServlet(){
	}
	
	public static GroupSubscriptionServlet getInstance()
	{
		if(self == null)
		{
			synchronized (GroupSubscriptionServlet.class) {
				if(self == null)
				{
					self = new GroupSubscriptionServlet();
				}
			}
		}
		
		return self;
	}
	
	/**
	 * The three checks do not stop at the first failure. Each failing check overwrites eSTATUS, so
	 * the message sent is from the last one that failed. For example, an unlicensed module and an
	 * unlicensed user yield the user-licence message.
	 */
	public void getGroups(final HttpServletRequest req, final HttpServletResponse res) throws Exception 
	{
		final JSONObject resultJson = new JSONObject();
		try
		{
			final HttpSession session = req.getSession();
            final Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            final Long policyId = (Long)session.getAttribute("POLICY_ID");
			
			if(!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate"))
			{
				resultJson.put("eSTATUS","adssp.config.admin_tools.helpdesk.returned_false");
			}
			
			Boolean isUserLicensed = LicenseUtil.isUserLicensedForSSPR(loginId);
			if(!isUserLicensed)
			{
				resultJson.put("eSTATUS","User is not licensed for Domain user License");
			}
			
			if(!GroupSubscriptionHandler.isGroupsAvailableForUser(loginId))
			{
				resultJson.put("eSTATUS","adssp.domain_user.groups_subscription.no_grps_avble");
			}
			
			if(resultJson.has("eSTATUS"))
			{
				CommonUtil.setResponseJSON(res, resultJson.toString());
				return;
			}
			
			// Stays an empty object when no workflow is configured, so setSubscribedStatus then
			// marks no group as pending.
			JSONObject apprPendingGrps = new JSONObject();
			boolean isWorkflowEnabled = false;
			if(WorkflowConfigHandler.isWorkflowConfigured(policyId, "adssp.config.admin_tools.helpdesk.action_grp_subscription"))
			{
				isWorkflowEnabled = true;
				apprPendingGrps = WorkFlowRequestHandler.getPendingApprovalGroups(loginId,policyId);
				resultJson.put("PENDING_APPROVAL_GROUPS", apprPendingGrps);
				resultJson.put("PENDING_REQUEST_COUNT",WorkFlowRequestHandler.getPendingRequestCount(loginId, policyId,"adssp.config.admin_tools.helpdesk.action_grp_subscription"));
				
			}
			resultJson.put("IS_WORKFLOW",isWorkflowEnabled);

			// A missing searchString is passed to the handler as an empty string.
			final String searchString = req.getParameter("searchString") != null ? req.getParameter("searchString") : "";
			final JSONObject retJson = GroupSubscriptionHandler.getGroups(0,0, searchString); 

			// A null result, or one without GROUPS, is reported as the generic error key rather
			// than as an empty list.
			if(retJson != null && retJson.has("GROUPS"))
			{
				setSubscribedStatus(retJson,apprPendingGrps);

				resultJson.put("RESULT", retJson);
			}
			else
			{
				resultJson.put("eSTATUS","adssp.domain_user.groups_subscription.error");
			}
		}
		catch(Exception e)
		{
			resultJson.put("eSTATUS","adssp.domain_user.groups_subscription.error");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(res, resultJson.toString());
	}
	
	/**
	 * Adds DESCRIPTION_TXT, IS_SUBSCRIBED and IS_PENDING_APPR to each entry of retJson's GROUPS,
	 * then stores the rebuilt array back under GROUPS. retJson must also hold MEMBER_OF, a list of
	 * DN strings. If either array is missing, the exception is printed and GROUPS stays as it was.
	 * If a failure happens mid-loop, groups already visited keep their added keys, since they are
	 * changed in place.
	 */
	public void setSubscribedStatus(final JSONObject retJson,final JSONObject apprPendingGrps)
	{
		try
		{
			final JSONArray subscribedGroups = retJson.getJSONArray("MEMBER_OF");

			final JSONArray allGroups = retJson.getJSONArray("GROUPS");
			final JSONArray finalAllGroups = new JSONArray();

			for(int i=0;i<allGroups.length();i++)
			{
				Boolean isSubscribed = false;
				JSONObject eachGrp = (JSONObject)allGroups.get(i);
				String sidString = eachGrp.optString("SID_STRING", null);
				// A missing description becomes an empty string. Longer than 24 characters is cut
				// to the first 24 plus "...", so a 30-character description becomes 27 characters.
				String description = eachGrp.has("DESCRIPTION") ? eachGrp.optString("DESCRIPTION", null) : "";
				if(description.length() > 24)
				{
					description = description.substring(0, 24) + "...";
				}

				eachGrp.put("DESCRIPTION_TXT", description);
				
				// The group DN and each member DN go through the same escaping. A group therefore
				// counts as subscribed when its DN exactly matches a MEMBER_OF entry, case
				// included.
				final String dnString = eachGrp.optString("DN_STRING", null).replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replaceAll("/", "\\\\/");
				
				for(int j=0;j<subscribedGroups.length();j++)
				{
					final String memberDn = subscribedGroups.getString(j).replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replaceAll("/", "\\\\/");

					if(memberDn.equals(dnString)) 
					{
						isSubscribed=true;
						break;
					}
				}
				eachGrp.put("IS_SUBSCRIBED", isSubscribed);

				Boolean isApprPending = false;

				// Pending groups are matched by value. Each value in apprPendingGrps is compared,
				// ignoring case, with the group's SID_STRING; the keys play no part in the match.
				Iterator pendingGrps = apprPendingGrps.keys();
				while (pendingGrps.hasNext()) {
					final String group = (String) pendingGrps.next();
					if(sidString.equalsIgnoreCase(apprPendingGrps.optString(group,null))) 
					{
						isApprPending = true;
						break;
					}
				}

				eachGrp.put("IS_PENDING_APPR", isApprPending);

				finalAllGroups.put(eachGrp);
			}
			retJson.put("GROUPS", finalAllGroups);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Subscribes or unsubscribes the group given by the request parameters. With a workflow
	 * configured, it creates a workflow request and returns the updated pending count; otherwise
	 * it calls the handler directly. A successful response holds STATUS and IS_WORKFLOW.
	 */
	public void subscribe(final HttpServletRequest req, final HttpServletResponse res)
    { 
		JSONObject statusJson = new JSONObject();
        try
        {
        	final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(req);
        	HttpSession session = req.getSession();
         	Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
         	Long policyId = (Long)session.getAttribute("POLICY_ID");
         	Boolean isTechnician = ADSSPRoleHandler.isTechnician(loginId);
         	
         	JSONObject requestObject = new JSONObject();
         	requestObject.put("guid", req.getParameter("guid"));
         	requestObject.put("sid", req.getParameter("sid"));
         	// Only the workflow path uses this object, which holds the URI-decoded group name and
         	// the resource bundle. The direct path reads the raw parameters again.
         	requestObject.put("groupName", StringUtil.decodeURIComponent(req.getParameter("groupName")));
         	requestObject.put("domainName", req.getParameter("domainName"));
         	requestObject.put("operation", req.getParameter("operation"));
         	requestObject.put("rb", rb);
         	
    		// As in getGroups, each failing check overwrites eSTATUS, so the last failure's
    		// message is sent.
    		if(!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate"))
    		{
    			statusJson.put("eSTATUS","Not Licensed");
    		}
    		
    		Boolean isUserLicensed = LicenseUtil.isUserLicensedForSSPR(loginId);
    		if(!isUserLicensed)
    		{
    			statusJson.put("eSTATUS","User is not licensed for Domain user License");
    		}
    		
    		if(!GroupSubscriptionHandler.isGroupsAvailableForUser(loginId))
    		{
    			statusJson.put("eSTATUS","No groups available");
    		}
            
         	if(statusJson.has("eSTATUS"))
         	{
         		CommonUtil.setResponseJSON(res, statusJson.toString());
         		return;
         	}
         	
         	JSONObject status = new JSONObject();
         	Boolean isWorkflow = false;
         	if(WorkflowConfigHandler.isWorkflowConfigured(policyId, "adssp.config.admin_tools.helpdesk.action_grp_subscription"))
         	{
                status = WorkFlowRequestHandler.createGSWorkflowRequest(loginId,policyId,requestObject); 
                statusJson.put("PENDING_REQUEST_COUNT",WorkFlowRequestHandler.getPendingRequestCount(loginId, policyId,"adssp.config.admin_tools.helpdesk.action_grp_subscription"));
                isWorkflow = true;
                // After a workflow request is created, the session's self-service tab list gets a
                // requests tab if no entry has that TAB_ID. The array taken from the session's
                // stored details is changed in place.
                Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
         		JSONArray availableTabs = (JSONArray)aaaDetails.get("AVAILABLE_SS_TABS");
         		boolean isRequestTabPresent = false;
         		for(int i=0;i<availableTabs.length();i++)
         		{
         			JSONObject tabDetails = (JSONObject)availableTabs.get(i);
         			// The match ignores case, and the loop keeps going after a match without
         			// changing the outcome.
         			if(tabDetails.getString("TAB_ID").equalsIgnoreCase("selfservice.my-request"))
         			{
         				isRequestTabPresent = true;
         			}
         		}
         		
         		if(!isRequestTabPresent)
         		{
         			JSONObject requestTab = new JSONObject();
         			requestTab.put("TAB_ID","selfservice.my-request");
         			requestTab.put("IS_DEFAULT",false);
         			requestTab.put("TAB_DISPLAY_NAME","adssp.domain_user.requests.heading");
         			availableTabs.put(requestTab);
         		}
         	}
         	else
         	{
	            status = GroupSubscriptionHandler.subscribe(req.getParameter("guid"), req.getParameter("sid"), req.getParameter("domainName"),req.getParameter("operation"),ResourceBundleMgr.getInstance().getBundle(req));
         	}
            
            statusJson.put("STATUS",status);
            statusJson.put("IS_WORKFLOW", isWorkflow);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(res, statusJson.toString());        
    }
	
	/**
	 * Returns the members of the group given by guid and domainName under MEMBERS. A null handler
	 * result leaves MEMBERS out without adding eSTATUS.
	 */
	public void getGroupMembers(final HttpServletRequest req, final HttpServletResponse res) 
	{
		final JSONObject resultJson = new JSONObject();
		try
		{
			final HttpSession session = req.getSession();
         	final Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
         	if(!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate"))
    		{
    			resultJson.put("eSTATUS","Not Licensed");
    		}
    		
    		Boolean isUserLicensed = LicenseUtil.isUserLicensedForSSPR(loginId);
    		if(!isUserLicensed)
    		{
    			resultJson.put("eSTATUS","User is not licensed for Domain user License");
    		}
    		
    		if(!GroupSubscriptionHandler.isGroupsAvailableForUser(loginId))
    		{
    			resultJson.put("eSTATUS","Not Licensed");
    		}

			if(resultJson.has("eSTATUS"))
			{
				CommonUtil.setResponseJSON(res, resultJson.toString());
				return;
			}

			final String reqNeedDN = req.getParameter("needDN");
			// needDN is true only for the value "true" ignoring case. isMultipleDomains follows
			// the same rule through parseBoolean, and either parameter counts as false when
			// absent.
			Boolean needDN = (reqNeedDN != null && reqNeedDN.equalsIgnoreCase("true"));
			
			final Boolean isMultDomains = Boolean.parseBoolean(req.getParameter("isMultipleDomains"));

			final JSONObject retJson = GroupSubscriptionHandler.getGroupMembers(req.getParameter("guid"), req.getParameter("domainName"), needDN, isMultDomains); 
			if(retJson != null)
			{
				resultJson.put("MEMBERS", retJson);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(res, resultJson.toString());
	}
}

/*
 * Serves the mail group subscription configuration actions as JSON responses: listing
 * subscriptions with paging, search and sort, reading one, toggling its status, deleting it, and
 * adding or updating it. Each per-subscription action parses the subId request parameter and
 * checks it with GroupSubscriptionHandler.isAuthorizedSubscriptionId before touching data, and add
 * or update also checks the domain with PrivilegeAuthorizer. Outcomes go back in one JSON object,
 * with success message keys under sSTATUS and error message keys under eSTATUS.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSubscriptionConfigServlet
{

	private static Logger logger = Logger.getLogger(GroupSubscriptionConfigServlet.class.getName());

	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile GroupSubscriptionConfigServlet instance = null;

	private GroupSubscriptionConfigServlet()
	{
	}

	/**
	 * Lazily creates the single instance; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static GroupSubscriptionConfigServlet getInstance()
	{
		if (instance == null)
		{
			synchronized (GroupSubscriptionConfigServlet.class)
			{
				if (instance == null)
				{
					instance = new GroupSubscriptionConfigServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Lists all subscriptions for the grid; missing navigation details fall back to the defaults
	 * and missing search or sort details to empty objects, while malformed JSON or a handler
	 * failure propagates because nothing here is caught.
	 */
	public void getAllMailGroupDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();

		JSONObject navigationDetails = CommonUtil.getDefaultNavigationDetails();
		if (request.getParameter("NAVIGATION_DETAILS") != null)
		{
			navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
		}

		JSONObject searchDetails = new JSONObject();
		if (request.getParameter("SEARCH_DETAILS") != null)
		{
			searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
		}

		JSONObject sortDetails = new JSONObject();
		if (request.getParameter("SORTING_DETAILS") != null)
		{
			sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
		}

		// Passing null as the id, unlike getMailGroupDetails, requests the list shaped by the
		// navigation, search and sort objects.
		JSONArray allGroupDetails = GroupSubscriptionHandler.getSubscriptionsList(null, navigationDetails, searchDetails, sortDetails);

		responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
		responseObj.put("ALL_GROUP_DETAILS", allGroupDetails);
		responseObj.put("TOTAL_RECORDS", GroupSubscriptionHandler.totalRecords());
		// The navigation details are echoed back, so the client also sees the defaults when it
		// sent none.
		responseObj.put("NAVIGATION_DETAILS", navigationDetails);
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Only an ADSSPException, such as the authorization failure, fills eSTATUS; a missing or
	 * non-numeric subId or an empty result is only logged, and the client gets an object with
	 * neither SUBSCRIPTION_DETAIL nor eSTATUS.
	 */
	public void getMailGroupDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			Long subId = Long.parseLong(request.getParameter("subId"));
			if (!GroupSubscriptionHandler.isAuthorizedSubscriptionId(subId))
			{
				throw new ADSSPException("adssp.common.error.not_authorized.title");
			}
			JSONArray retJson = GroupSubscriptionHandler.getSubscriptionsList(subId, null, null, null);
			// The handler returns an array even for a single id, and its first element is taken as
			// the subscription.
			responseObj.put("SUBSCRIPTION_DETAIL", retJson.getJSONObject(0));
		}
		catch (ADSSPException e)
		{
			logger.log(Level.SEVERE, ":: Exception in getMailGroupDetails :: " + e.getMessage(), e);
			responseObj.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, ":: Exception in getMailGroupDetails :: " + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Here every exception, including the plain Exception used for the authorization failure,
	 * lands in eSTATUS, with the generic unexpected-error key when its message is empty.
	 */
	public void changeStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusJSON = new JSONObject();
		try
		{
			Long subId = Long.parseLong(request.getParameter("subId"));
			if (!GroupSubscriptionHandler.isAuthorizedSubscriptionId(subId))
			{
				throw new Exception("adssp.common.error.not_authorized.title");
			}
			GroupSubscriptionHandler.changeStatus(subId);
			statusJSON.put("sSTATUS", "adssp.config.mail_group_sub.changed_sub_status");
		}
		catch (Exception e)
		{
			statusJSON.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, ":: Exception in changeStatus :: " + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusJSON.toString());
	}

	/**
	 * Deletes after the same authorization check and returns the record count read after the
	 * delete.
	 */
	public void deleteSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusJSON = new JSONObject();
		try
		{
			Long subId = Long.parseLong(request.getParameter("subId"));
			if (!GroupSubscriptionHandler.isAuthorizedSubscriptionId(subId))
			{
				throw new Exception("adssp.common.error.not_authorized.title");
			}
			GroupSubscriptionHandler.deleteSubscription(subId);
			statusJSON.put("TOTAL_RECORDS", GroupSubscriptionHandler.totalRecords());
			statusJSON.put("sSTATUS", "adssp.config.mail_group_sub.deleted");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, ":: Exception in deleteSubscription :: " + e.getMessage(), e);
			statusJSON.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusJSON.toString());
	}

	/**
	 * Adds a subscription when subId is empty and otherwise updates it; the id and then the domain
	 * are authorized before the name uniqueness test.
	 */
	public void addOrUpdateSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusJSON = new JSONObject();
		try
		{
			Long subId = null;
			Boolean addNew = true;
			String subIdStr = request.getParameter("subId");
			if (!StringUtil.isEmpty(subIdStr))
			{
				subId = Long.parseLong(subIdStr);
				if (!GroupSubscriptionHandler.isAuthorizedSubscriptionId(subId))
				{
					throw new ADSSPException("adssp.common.error.not_authorized.title");
				}
				addNew = false;
			}

			// A missing SUBSCRIPTION_NAME makes trim throw a NullPointerException, which the
			// generic catch logs without setting eSTATUS.
			String subscriptionName = request.getParameter("SUBSCRIPTION_NAME").trim();
			String description = request.getParameter("DESCRIPTION");
			String domainName = request.getParameter("DOMAIN_NAME");

			if (!PrivilegeAuthorizer.isAuthorizedDomain(domainName))
			{
				throw new ADSSPException("adssp.common.error.not_authorized.title");
			}

			// On add subId is null, so the name is tested with no id given; on update the current
			// id is passed along.
			boolean isSubscriptionNameExist = GroupSubscriptionHandler.isSubscriptionNameExist(subId, subscriptionName);
			if (isSubscriptionNameExist)
			{
				statusJSON.put("eSTATUS", "adssp.config.mail_group_sub.name_already_exist");
			}
			else
			{
				// An update replaces the existing subscription with a newly added one
				if (!addNew)
				{
					GroupSubscriptionHandler.deleteSubscription(subId);
				}

				// Each GUID list parameter must be the text of a JSON array, such as [] for none.
				JSONArray selectedGroupList = new JSONArray(request.getParameter("SELECTED_GROUP_GUID_LIST"));
				JSONArray selectedUserList = new JSONArray(request.getParameter("SELECTED_USER_GUID_LIST"));
				JSONArray selectedOuList = new JSONArray(request.getParameter("SELECTED_OU_GUID_LIST"));
				// Boolean.parseBoolean yields true only for the text true in any letter case, so
				// an absent flag means false.
				boolean dontInheritOUs = Boolean.parseBoolean(request.getParameter("DONT_INHERIT_OUS"));
				boolean viewMembers = Boolean.parseBoolean(request.getParameter("VIEW_MEMBERS"));

				GroupSubscriptionHandler.addSubscription(subscriptionName, description, domainName, viewMembers, dontInheritOUs, selectedGroupList, selectedUserList, selectedOuList);
				// The success key tells add from update by the addNew flag, which was cleared when
				// subId was present.
				statusJSON.put("sSTATUS", addNew ? "adssp.config.mail_group_sub.added_sub" : "adssp.config.mail_group_sub.updated_sub");
			}
		}
		catch (ADSSPException e)
		{
			logger.log(Level.SEVERE, ":: Exception in addOrUpdateSubscription :: " + e.getMessage(), e);
			statusJSON.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, ":: Exception in addOrUpdateSubscription :: " + e.getMessage(), e);
		}

		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusJSON.toString());
	}
}

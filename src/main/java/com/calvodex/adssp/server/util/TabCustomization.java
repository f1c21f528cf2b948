package com.calvodex.adssp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The tabs a domain user sees in the self-service portal, and their order and default per policy
 * (SSPTabSettings: POLICY_ID, TAB_ID, TAB_DISPLAY_NAME, PRIORITY, IS_DEFAULT). A tab's details are
 * keyed by its id as text: TAB_ID, TAB_DISPLAY_NAME (a resource key), PRIORITY (1 first),
 * IS_DEFAULT, and DU_TAB_URL and TECHNICIAN_TAB_URL, the client's page of the tab.
 */
public class TabCustomization
{
	private static final Logger LOGGER = Logger.getLogger(TabCustomization.class.getName());
	private static final String TAB_SETTINGS = "SSPTabSettings";

	public static final Long MYINFO_TAB_ID = 1L;
	public static final Long CHANGE_PWD_TAB_ID = 2L;
	public static final Long ENROLLMENT_TAB_ID = 3L;
	public static final Long MY_GROUP_TAB_ID = 4L;
	public static final Long LINK_ACCOUNT_TAB_ID = 5L;
	public static final Long MY_REQUEST_TAB_ID = 6L;
	public static final Long PERSONALIZE_TAB_ID = 7L;
	public static final Long UNAVAILABLE_TAB_ID = 8L;

	/** Id, display name key, page and default priority of each tab. */
	private static final Object[][] DU_TABS = {
		{MYINFO_TAB_ID, "adssp.domain_user.tabs.my_info", "selfservice.my-info", 1L},
		{CHANGE_PWD_TAB_ID, "adssp.domain_user.tabs.change_password", "selfservice.change-password", 2L},
		{ENROLLMENT_TAB_ID, "adssp.domain_user.tabs.enrollment", "selfservice.enrollment", 3L},
		{MY_GROUP_TAB_ID, "adssp.domain_user.tabs.my_groups", "selfservice.my-groups", 4L},
		{LINK_ACCOUNT_TAB_ID, "adssp.domain_user.tabs.link_accounts", "selfservice.link-accounts", 5L},
		{MY_REQUEST_TAB_ID, "adssp.domain_user.requests.heading", "selfservice.my-request", 8L},
		{PERSONALIZE_TAB_ID, "adssp.domain_user.tabs.personalize", "selfservice.personalize", 9L},
		{UNAVAILABLE_TAB_ID, "adssp.domain_user.tabs.unavailable", "selfservice.unavailable", 10L},
	};

	/** The default tabs, in their default order, the first of them the default tab. */
	public static JSONObject getDUTabs()
	{
		JSONObject tabs = new JSONObject();
		for (Object[] tab : DU_TABS) {
			JSONObject details = new JSONObject();
			details.put("TAB_ID", tab[0]);
			details.put("TAB_DISPLAY_NAME", tab[1]);
			details.put("DU_TAB_URL", tab[2]);
			details.put("TECHNICIAN_TAB_URL", tab[2]);
			details.put("PRIORITY", tab[3]);
			details.put("IS_DEFAULT", Long.valueOf(1L).equals(tab[3]));
			tabs.put(String.valueOf(tab[0]), details);
		}
		return tabs;
	}

	/** The policy's own order of the tabs; empty when the policy keeps the default order. */
	public static JSONObject getTabDetailsForPolicy(Long policyId)
	{
		JSONObject tabs = new JSONObject();
		try {
			JSONObject defaults = getDUTabs();
			DataObject dataObject = CommonUtil.getPersistence().get(TAB_SETTINGS, new Criteria(Column.getColumn(TAB_SETTINGS, "POLICY_ID"), policyId, QueryConstants.EQUAL));
			Iterator rows = dataObject.getRows(TAB_SETTINGS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String tabId = String.valueOf(row.get("TAB_ID"));
				JSONObject details = defaults.has(tabId) ? defaults.getJSONObject(tabId) : new JSONObject().put("TAB_ID", row.get("TAB_ID"));
				details.putOpt("TAB_DISPLAY_NAME", row.get("TAB_DISPLAY_NAME"));
				details.put("PRIORITY", row.get("PRIORITY"));
				details.put("IS_DEFAULT", Boolean.TRUE.equals(row.get("IS_DEFAULT")));
				tabs.put(tabId, details);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Tabs of policy " + policyId + " not read", e);
		}
		return tabs;
	}

	/** The policy's tabs (the default ones when it has none of its own) with their names in the bundle's language. */
	public static JSONObject getTabDetails(Long policyId, ADSSPResourceBundle rb)
	{
		JSONObject tabs = getTabDetailsForPolicy(policyId);
		if (tabs.length() == 0) {
			tabs = getDUTabs();
			tabs.remove(String.valueOf(PERSONALIZE_TAB_ID));
			tabs.remove(String.valueOf(UNAVAILABLE_TAB_ID));
		}
		for (String tabId : tabs.keySet()) {
			JSONObject details = tabs.getJSONObject(tabId);
			details.put("TAB_DISPLAY_NAME", rb.getString(details.optString("TAB_DISPLAY_NAME")));
		}
		return tabs;
	}
}

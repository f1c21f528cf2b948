/*
 * Stores group subscriptions in two tables, finds which groups they offer to a signed-in user, and
 * changes that user's membership in them. The admin methods list subscriptions with search, sort
 * and paging, and also add, delete and toggle them. getSubscriptionsList records the unpaged count
 * in a static field that totalRecords() returns afterwards, so the two are meant to be called in
 * that order. getGroups, isGroupsAvailableForUser and subscribe go through getGroupGuidsForUser.
 * That method picks the enabled subscriptions of the domain whose USER or OU lists cover the user,
 * and looks the user up in the directory only when one of them needs it. subscribe writes the
 * group's whole member list, with the user added or removed.
 */
package com.calvodex.adssp.server.selfservice;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group subscription: the admin offers groups of a domain (a subscription) to the users in chosen
 * OUs or to chosen users (to all users of the domain when none is chosen), who then join or leave
 * those groups themselves. SSPGroupSubscriptionConfig holds a subscription (SUB_ID,
 * SUBSCRIPTION_NAME, DESCRIPTION, DOMAIN_NAME, VIEW_MEMBERS, DONT_INHERIT_OUS, IS_ENABLED),
 * SSPGroupSubscriptionObjects its groups, users and OUs (SUB_ID, OBJECT_TYPE, OBJECT_GUID).
 */
public class GroupSubscriptionHandler
{
	private static final Logger LOGGER = Logger.getLogger(GroupSubscriptionHandler.class.getName());

	private static final String CONFIG = "SSPGroupSubscriptionConfig";
	private static final String OBJECTS = "SSPGroupSubscriptionObjects";
	private static final String GROUP = "GROUP";
	private static final String USER = "USER";
	private static final String OU = "OU";
	private static final String[] DETAIL_COLUMNS = {"SUB_ID", "SUBSCRIPTION_NAME", "DESCRIPTION", "DOMAIN_NAME", "VIEW_MEMBERS", "DONT_INHERIT_OUS", "IS_ENABLED"};

	/**
	 * One value for the whole class: it holds the count from the most recent getSubscriptionsList,
	 * whichever caller made that call.
	 */
	private static int totalRecords = 0;

	/**
	 * The subscription with the id, or (for a null id) those of the domains the admin may manage,
	 * searched by SUBSCRIPTION_NAME or DOMAIN_NAME, sorted by one column and paged by
	 * START_COUNT (from 1) and RECORDS_PER_PAGE. Each comes with its GROUPS, USERS and OUS (GUIDs).
	 */
	public static JSONArray getSubscriptionsList(Long subId, JSONObject navigationDetails, JSONObject searchDetails, JSONObject sortDetails) throws Exception
	{
		// With a null id, all rows are read and then filtered by the admin's domains. A given id
		// skips that check; isAuthorizedSubscriptionId performs it separately.
		Criteria criteria = subId == null ? null : new Criteria(Column.getColumn(CONFIG, "SUB_ID"), subId, QueryConstants.EQUAL);
		DataObject configs = CommonUtil.getPersistence().get(CONFIG, criteria);
		List<JSONObject> subscriptions = new ArrayList<JSONObject>();
		Iterator rows = configs.getRows(CONFIG);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (subId == null && !PrivilegeAuthorizer.isAuthorizedDomain((String) row.get("DOMAIN_NAME"))) {
				continue;
			}
			JSONObject subscription = new JSONObject();
			for (String column : DETAIL_COLUMNS) {
				subscription.putOpt(column, row.get(column));
			}
			// Search runs on the JSON form, so any column of DETAIL_COLUMNS can be searched.
			if (matches(subscription, searchDetails)) {
				subscriptions.add(subscription);
			}
		}
		if (sortDetails != null && sortDetails.length() > 0) {
			// Only the first key of sortDetails is used, and its value true means ascending. For
			// example, {"SUBSCRIPTION_NAME": false} sorts names from Z to A, ignoring case.
			final String column = sortDetails.keys().next();
			final boolean ascending = sortDetails.optBoolean(column, true);
			subscriptions.sort((a, b) -> (ascending ? 1 : -1) * a.optString(column).compareToIgnoreCase(b.optString(column)));
		}
		// Counted after the domain and search filters but before paging.
		totalRecords = subscriptions.size();
		int start = 0;
		int count = subscriptions.size();
		if (navigationDetails != null && navigationDetails.has("RECORDS_PER_PAGE")) {
			// START_COUNT is 1-based: START_COUNT 11 with RECORDS_PER_PAGE 10 gives indexes 10 to
			// 19, the second page. Values below 1 are raised to index 0.
			start = Math.max(0, navigationDetails.optInt("START_COUNT", 1) - 1);
			count = navigationDetails.getInt("RECORDS_PER_PAGE");
		}
		JSONArray result = new JSONArray();
		// Both ends are capped at the list size, so 25 subscriptions with start 20 and count 10
		// give indexes 20 to 24, and a start past the end gives an empty page.
		for (JSONObject subscription : subscriptions.subList(Math.min(start, subscriptions.size()), Math.min(start + count, subscriptions.size()))) {
			// Objects are read only for the subscriptions on the page, with three queries per
			// subscription, one per object type.
			Long id = subscription.getLong("SUB_ID");
			subscription.put("GROUPS", new JSONArray(getObjects(id, GROUP)));
			subscription.put("USERS", new JSONArray(getObjects(id, USER)));
			subscription.put("OUS", new JSONArray(getObjects(id, OU)));
			result.put(subscription);
		}
		return result;
	}

	private static boolean matches(JSONObject subscription, JSONObject searchDetails)
	{
		if (searchDetails == null) {
			return true;
		}
		for (String column : searchDetails.keySet()) {
			String wanted = searchDetails.optString(column, "").toLowerCase();
			// Each non-empty search value must appear, ignoring case, inside its column. An empty
			// value matches anything, and a column the subscription lacks reads as "", so it fails
			// any non-empty search.
			if (!wanted.isEmpty() && !subscription.optString(column, "").toLowerCase().contains(wanted)) {
				return false;
			}
		}
		return true;
	}

	/** The number of subscriptions the last listing found, before paging. */
	public static int totalRecords()
	{
		return totalRecords;
	}

	private static List<String> getObjects(Long subId, String objectType) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(OBJECTS, "SUB_ID"), subId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(OBJECTS, "OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
		List<String> guids = new ArrayList<String>();
		Iterator rows = CommonUtil.getPersistence().get(OBJECTS, criteria).getRows(OBJECTS);
		while (rows.hasNext()) {
			guids.add((String) ((Row) rows.next()).get("OBJECT_GUID"));
		}
		return guids;
	}

	/** True when the subscription exists and belongs to a domain the admin may manage. */
	public static boolean isAuthorizedSubscriptionId(Long subId) throws Exception
	{
		DataObject config = CommonUtil.getPersistence().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "SUB_ID"), subId, QueryConstants.EQUAL));
		// A missing subscription is not authorized; getFirstValue runs only when a row was found.
		return !config.isEmpty() && PrivilegeAuthorizer.isAuthorizedDomain((String) config.getFirstValue(CONFIG, "DOMAIN_NAME"));
	}

	/** True when another subscription (not the one with the id) has the name, ignoring case. */
	public static boolean isSubscriptionNameExist(Long subId, String name) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(CONFIG, "SUBSCRIPTION_NAME"), name, QueryConstants.EQUAL, false);
		if (subId != null) {
			// With an id, that subscription is excluded so an edit may keep its own name; with a
			// null id, every subscription counts, as when adding.
			criteria = criteria.and(new Criteria(Column.getColumn(CONFIG, "SUB_ID"), subId, QueryConstants.NOT_EQUAL));
		}
		return !CommonUtil.getPersistence().get(CONFIG, criteria).isEmpty();
	}

	public static void addSubscription(String name, String description, String domainName, boolean viewMembers, boolean dontInheritOUs, JSONArray groupGuids, JSONArray userGuids, JSONArray ouGuids) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row config = new Row(CONFIG);
		config.set("SUBSCRIPTION_NAME", name);
		config.set("DESCRIPTION", description);
		config.set("DOMAIN_NAME", domainName);
		config.set("VIEW_MEMBERS", viewMembers);
		config.set("DONT_INHERIT_OUS", dontInheritOUs);
		config.set("IS_ENABLED", true);
		dataObject.addRow(config);
		// The config row is added first, so that the SUB_ID read back from it after the add can be
		// set on the object rows.
		CommonUtil.getPersistence().add(dataObject);
		Object subId = config.get("SUB_ID");
		DataObject objects = CommonUtil.getPersistence().constructDataObject();
		// Each pair is an object type and its GUIDs; a null array adds no rows for that type.
		Object[][] lists = {{GROUP, groupGuids}, {USER, userGuids}, {OU, ouGuids}};
		for (Object[] list : lists) {
			JSONArray guids = (JSONArray) list[1];
			for (int i = 0; guids != null && i < guids.length(); i++) {
				Row row = new Row(OBJECTS);
				row.set("SUB_ID", subId);
				row.set("OBJECT_TYPE", list[0]);
				row.set("OBJECT_GUID", guids.getString(i));
				objects.addRow(row);
			}
		}
		// Nothing is written when no groups, users or OUs were given.
		if (!objects.isEmpty()) {
			CommonUtil.getPersistence().add(objects);
		}
	}

	public static void deleteSubscription(Long subId) throws Exception
	{
		// The object rows are deleted before the config row they refer to by SUB_ID.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OBJECTS, "SUB_ID"), subId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(CONFIG, "SUB_ID"), subId, QueryConstants.EQUAL));
	}

	/** Enables a disabled subscription and disables an enabled one. */
	public static void changeStatus(Long subId) throws Exception
	{
		DataObject config = CommonUtil.getPersistence().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "SUB_ID"), subId, QueryConstants.EQUAL));
		if (!config.isEmpty()) {
			Row row = config.getFirstRow(CONFIG);
			// A null IS_ENABLED counts as disabled, so it becomes true.
			row.set("IS_ENABLED", !Boolean.TRUE.equals(row.get("IS_ENABLED")));
			config.updateRow(row);
			CommonUtil.getPersistence().update(config);
		}
	}

	public static boolean isGroupsAvailableForUser(Long loginId) throws Exception
	{
		Properties user = com.calvodex.adssp.server.authentication.ADAuthHandler.getLoginUserDetails(loginId);
		// The domain and logon name come from the login record of the id.
		return isGroupsAvailableForUser(user.getProperty("LOGIN_DOMAIN_NAME"), user.getProperty("LOGIN_NAME"));
	}

	/** True when an enabled subscription of the user's domain offers groups to the user. */
	public static boolean isGroupsAvailableForUser(String domainName, String logonName)
	{
		try {
			return !getGroupGuidsForUser(domainName, logonName).isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Subscriptions of " + logonName + " not read: " + e);
			return false;
		}
	}

	/** The GUIDs of the groups the enabled subscriptions of the domain offer to the user. */
	private static List<String> getGroupGuidsForUser(String domainName, String logonName) throws Exception
	{
		List<String> groups = new ArrayList<String>();
		Criteria criteria = new Criteria(Column.getColumn(CONFIG, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn(CONFIG, "IS_ENABLED"), true, QueryConstants.EQUAL));
		Iterator rows = CommonUtil.getPersistence().get(CONFIG, criteria).getRows(CONFIG);
		// The user is looked up in the directory at most once, on the first subscription that
		// limits its scope.
		Properties user = null;
		while (rows.hasNext()) {
			Row config = (Row) rows.next();
			Long subId = (Long) config.get("SUB_ID");
			List<String> users = getObjects(subId, USER);
			List<String> ous = getObjects(subId, OU);
			// A subscription with neither users nor OUs covers every user of the domain, and needs
			// no directory lookup.
			boolean inScope = users.isEmpty() && ous.isEmpty();
			if (!inScope) {
				if (user == null) {
					user = getUser(domainName, logonName);
				}
				// The user is in scope when listed by objectGUID or placed under one of the OUs.
				// If the directory finds no such user, both values are null and neither test
				// matches.
				inScope = users.contains(first(user, "objectGUID")) || isInOUs(first(user, "distinguishedName"), ous, domainName, Boolean.TRUE.equals(config.get("DONT_INHERIT_OUS")));
			}
			if (inScope) {
				// A group offered by several subscriptions is listed once, in the order it was
				// first found.
				for (String group : getObjects(subId, GROUP)) {
					if (!groups.contains(group)) {
						groups.add(group);
					}
				}
			}
		}
		return groups;
	}

	/** True when the object lies in one of the OUs (by GUID): right below it, or anywhere below unless dontInherit. */
	private static boolean isInOUs(String dn, List<String> ouGuids, String domainName, boolean dontInherit) throws Exception
	{
		if (dn == null || ouGuids.isEmpty()) {
			return false;
		}
		// Drops the object's own first name part to get its container, lower-cased:
		// CN=Ann,OU=Sales,DC=x,DC=com gives ou=sales,dc=x,dc=com.
		String parent = dn.substring(dn.indexOf(',') + 1).toLowerCase();
		DataObject ous = CommonUtil.getPersistence().get("ADSMOUDetails", new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), ouGuids.toArray(), QueryConstants.IN));
		Iterator rows = ous.getRows("ADSMOUDetails");
		while (rows.hasNext()) {
			String ouDN = String.valueOf(((Row) rows.next()).get("DISTINGUISHED_NAME")).toLowerCase();
			// An exact match means the object sits right below the OU. Otherwise, when inheriting,
			// the container must end with "," plus the OU's DN: ou=east,ou=sales,dc=x is under
			// ou=sales,dc=x, but ou=presales,dc=x is not.
			if (parent.equals(ouDN) || (!dontInherit && parent.endsWith("," + ouDN))) {
				return true;
			}
		}
		return false;
	}

	private static Properties getUser(String domainName, String logonName) throws Exception
	{
		// Searches the domain's default naming context for a user account with the sAMAccountName,
		// built from the logon name through escapeFilterValue. Only the first hit is used; no hit
		// gives empty Properties, on which first returns null.
		ArrayList users = ADHandler.getObjectsWithOutListener(DomainHandler.getConfiguredValues(domainName, 1L), DomainHandler.getDefaultNamingContext(domainName),
				new ArrayList(Arrays.asList("objectGUID", "distinguishedName", "memberOf")),
				"(&(objectCategory=person)(objectClass=user)(sAMAccountName=" + ADHandler.escapeFilterValue(logonName) + "))");
		return users.isEmpty() ? new Properties() : (Properties) users.get(0);
	}

	/**
	 * The groups offered to the signed-in user whose name contains the search text, as GROUPS
	 * (OBJECT_GUID, NAME, DESCRIPTION, DN_STRING, SID_STRING, DOMAIN_NAME), with MEMBER_OF, the
	 * distinguished names of the user's groups. From the given position, at most count of them
	 * (0 for all).
	 */
	public static JSONObject getGroups(int start, int count, String searchText) throws Exception
	{
		Credential credential = AuthUtil.getUserCredential();
		String domainName = credential.getDomainName();
		Properties user = getUser(domainName, credential.getLoginName());
		JSONArray memberOf = new JSONArray();
		Object groupsOfUser = user.get("memberOf");
		// MEMBER_OF is filled only when memberOf comes back as a list; otherwise it stays empty.
		if (groupsOfUser instanceof List) {
			for (Object dn : (List) groupsOfUser) {
				memberOf.put(dn);
			}
		}
		JSONArray groups = new JSONArray();
		String search = searchText == null ? "" : searchText.toLowerCase();
		List<String> guids = getGroupGuidsForUser(domainName, credential.getLoginName());
		Properties domainDetails = DomainHandler.getConfiguredValues(domainName, 1L);
		int found = 0;
		for (String guid : guids) {
			// One directory read per offered group, including groups that are skipped before
			// start.
			Properties group = ADHandler.getObjectFromGUID(domainDetails, guid, new ArrayList(Arrays.asList("name", "description", "distinguishedName", "objectSid", "objectGUID")));
			String name = first(group, "name");
			// found counts the matching groups, skipped ones included, so the first start matches
			// are passed over. With start 10 and count 10, matches 0 to 9 are skipped and matches
			// 10 to 19 are returned. Groups without a name never count.
			if (name == null || !name.toLowerCase().contains(search) || found++ < start) {
				continue;
			}
			JSONObject details = new JSONObject();
			details.put("OBJECT_GUID", guid);
			details.put("NAME", name);
			details.putOpt("DESCRIPTION", first(group, "description"));
			details.putOpt("DN_STRING", first(group, "distinguishedName"));
			details.putOpt("SID_STRING", first(group, "objectSid"));
			details.put("DOMAIN_NAME", domainName);
			groups.put(details);
			// A count of 0 or less returns every remaining match.
			if (count > 0 && groups.length() >= count) {
				break;
			}
		}
		return new JSONObject().put("GROUPS", groups).put("MEMBER_OF", memberOf);
	}

	/**
	 * The members of an offered group (cn, and distinguishedName when needDN), when its
	 * subscription lets users see the members; empty otherwise.
	 */
	public static JSONObject getGroupMembers(String groupGuid, String domainName, Boolean needDN, Boolean isMultipleDomains) throws Exception
	{
		JSONObject result = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn(OBJECTS, "OBJECT_GUID"), groupGuid, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(OBJECTS, "OBJECT_TYPE"), GROUP, QueryConstants.EQUAL));
		Iterator rows = CommonUtil.getPersistence().get(OBJECTS, criteria).getRows(OBJECTS);
		// Members are shown when at least one subscription listing the group has VIEW_MEMBERS
		// true.
		boolean viewMembers = false;
		while (rows.hasNext()) {
			Object subId = ((Row) rows.next()).get("SUB_ID");
			Object allowed = CommonUtil.getPersistence().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "SUB_ID"), subId, QueryConstants.EQUAL)).getFirstValue(CONFIG, "VIEW_MEMBERS");
			viewMembers = viewMembers || Boolean.TRUE.equals(allowed);
		}
		JSONArray members = new JSONArray();
		if (viewMembers) {
			Properties group = ADHandler.getObjectFromGUID(DomainHandler.getConfiguredValues(domainName, 1L), groupGuid, new ArrayList(Arrays.asList("member")));
			Object values = group.get("member");
			if (values instanceof List) {
				for (Object member : (List) values) {
					// Each member value is read as Properties carrying cn and distinguishedName.
					Properties memberProps = (Properties) member;
					JSONObject memberDetails = new JSONObject().put("NAME", memberProps.getProperty("cn"));
					if (Boolean.TRUE.equals(needDN)) {
						memberDetails.put("DN_STRING", memberProps.getProperty("distinguishedName"));
					}
					members.put(memberDetails);
				}
			}
		}
		result.put("MEMBER_LIST", members);
		// Echoes the argument, with null becoming false.
		result.put("IS_MULTIPLE_DOMAINS", Boolean.TRUE.equals(isMultipleDomains));
		return result;
	}

	/**
	 * Adds the signed-in user to the offered group (operation "subscribe") or removes the user
	 * from it. The status holds the operation done ("failed" when none), sSTATUS or eSTATUS and
	 * the text of the group's button after it, in the bundle's language.
	 */
	public static JSONObject subscribe(String groupGuid, String groupSid, String domainName, String operation, ADSSPResourceBundle rb)
	{
		JSONObject status = new JSONObject();
		boolean join = "subscribe".equalsIgnoreCase(operation);
		try {
			Credential credential = AuthUtil.getUserCredential();
			// The group must be one offered to the user. The exception's message is a resource
			// key, which the catch turns into the localized eSTATUS.
			if (!getGroupGuidsForUser(domainName, credential.getLoginName()).contains(groupGuid)) {
				throw new Exception("adssp.common.error.not_authorized.title");
			}
			String userDN = first(getUser(domainName, credential.getLoginName()), "distinguishedName");
			Properties group = ADHandler.getObjectFromGUID(DomainHandler.getConfiguredValues(domainName, 1L), groupGuid, new ArrayList(Arrays.asList("member")));
			List<String> memberDNs = new ArrayList<String>();
			Object values = group.get("member");
			if (values instanceof List) {
				for (Object member : (List) values) {
					memberDNs.add(((Properties) member).getProperty("distinguishedName"));
				}
			}
			// Joining when already a member leaves the list unchanged; leaving removes the user's
			// DN, and changes nothing when it is absent.
			if (join && !memberDNs.contains(userDN)) {
				memberDNs.add(userDN);
			} else if (!join) {
				memberDNs.remove(userDN);
			}
			Hashtable member = new Hashtable();
			member.put("ATTRIB_LDAP_NAME", "member");
			member.put("ATTRIB_VALUE", memberDNs);
			ArrayList setAttributes = new ArrayList();
			setAttributes.add(member);
			// The group is addressed by its SID, and the whole new list becomes the value of its
			// member attribute.
			ADHandler.modifyUser(domainName, 1L, groupSid, null, setAttributes, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), "false");
			status.put("operation", join ? "subscribe" : "unsubscribe");
			status.put("sSTATUS", rb.getString(join ? "adssp.domain_user.groups_subscription.subscribed" : "adssp.domain_user.groups_subscription.unsubscribed"));
			status.put("buttonText", rb.getString(join ? "adssp.domain_user.groups_subscription.unsubscribe" : "adssp.domain_user.groups_subscription.subscribe"));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Group subscription change failed: " + e);
			// A NativeException gives its own message. Either way the message is used as a
			// resource key, and a null message falls back to the generic error key.
			String message = e instanceof com.adventnet.sym.adsm.common.server.NativeException
					? ((com.adventnet.sym.adsm.common.server.NativeException) e).getExceptionMsg() : e.getMessage();
			status.put("operation", "failed");
			status.put("eSTATUS", rb.getString(message == null ? "adssp.domain_user.groups_subscription.error" : message));
			// On failure the button keeps its earlier text; for example, a failed join still shows
			// the subscribe text.
			status.put("buttonText", rb.getString(join ? "adssp.domain_user.groups_subscription.subscribe" : "adssp.domain_user.groups_subscription.unsubscribe"));
		}
		return status;
	}

	/** The object (by GUID) with the attributes, and its distinguished name when needDN. */
	public static Properties getObjectDetails(String objectGuid, String domainName, ArrayList attributes, boolean needDN) throws Exception
	{
		return ADHandler.getObjectFromGUID(DomainHandler.getConfiguredValues(domainName, 1L), objectGuid, attributes, needDN);
	}

	private static String first(Properties object, String attribute)
	{
		Object values = object == null ? null : object.get(attribute);
		// Multi-valued attributes come back as lists, and the first value is used. A missing,
		// empty or non-list value gives null.
		if (values instanceof List && !((List) values).isEmpty()) {
			return String.valueOf(((List) values).get(0));
		}
		return null;
	}
}

/*
 * Serves two JSON lookups for domain pickers: a paged, sorted and searchable list of groups or
 * OUs, and one level of an OU tree. Both handlers first settle which domain to query. They use the
 * login user's default domain when none is given, and the first entry of getDomainNameList when
 * the given one is not in that list. They then pass everything to OUUtil and write its result with
 * CommonUtil.setResponseJSON.
 */
package com.calvodex.adssp.client.popup;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.OUUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupServlet {

	/**
	 * Volatile so that a thread reading a non-null reference in getInstance also sees a fully
	 * constructed object, which the double-checked locking below relies on.
	 */
	private static volatile PopupServlet instance = null;

	public static PopupServlet getInstance() {
		if (instance == null) {
			synchronized (PopupServlet.class) {
				if (instance == null) {
					instance = new PopupServlet();
				}
			}
		}

		return instance;
	}

	private PopupServlet() {

	}

	/*
	 * REQUEST_PARAMS: DOMAIN_NAME -> Domain Name (the user's default domain is used when missing),
	 * REQUEST_OBJ_TYPE -> Type of objects to fetch (when missing, derived from TABLE_NAME),
	 * TABLE_NAME -> Name of the datatable ("domainGroupsTable" fetches groups, any other fetches OUs),
	 * SHOW_SELECT_DOMAIN -> If true, the response also has the CONFIGURED_DOMAINS list,
	 * INCLUDE_FOREST_DOMAINS -> To include or exclude the forest related domains,
	 * ALL_DOMAINS -> With INCLUDE_FOREST_DOMAINS, query all domains of the forest,
	 * NAVIGATION_DETAILS, SORTING_DETAILS, SEARCH_DETAILS,
	 * DOMAIN_VS_OUS, DOMAIN_VS_GROUPS, DOMAIN_VS_USERS
	 */

	public void getGroupAndOu(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {

			String domainName = request.getParameter("DOMAIN_NAME");

			if (domainName == null || domainName.isEmpty()) {
				domainName = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
			}

			// Each of these JSON parameters must hold JSON object text; otherwise the constructor
			// throws and the catch block only prints the stack trace, so no body is written.
			JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			String objType = request.getParameter("REQUEST_OBJ_TYPE");
			if (objType == null) {
				// String.valueOf turns a missing TABLE_NAME into the text "null", so a request
				// with neither REQUEST_OBJ_TYPE nor TABLE_NAME fetches OUs; only
				// "domainGroupsTable", in any letter case, selects GROUP.
				String tableName = String.valueOf(request.getParameter("TABLE_NAME"));
				if (tableName.equalsIgnoreCase("domainGroupsTable")) {
					objType = new String("GROUP");
				} else {
					objType = new String("OU");
				}

			}
			JSONObject domainVsOus = new JSONObject(request.getParameter("DOMAIN_VS_OUS"));
			JSONObject domainVsGroups = new JSONObject(request.getParameter("DOMAIN_VS_GROUPS"));
			JSONObject domainVsUsers = new JSONObject(request.getParameter("DOMAIN_VS_USERS"));
			JSONObject sortingDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
			JSONObject searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));

			Boolean includeForestDomains = Boolean.parseBoolean(request.getParameter("INCLUDE_FOREST_DOMAINS"));

			ArrayList permitedDomainNameList = DomainHandler.getDomainNameList(includeForestDomains);

			// A requested domain outside the list is replaced by its first entry, so the query
			// runs on a listed domain; an empty list makes get(0) throw.
			if (!permitedDomainNameList.contains(domainName)) {
				domainName = (String) permitedDomainNameList.get(0);
			}

			ArrayList domainNameList = new ArrayList();

			// All forest domains are queried only when both INCLUDE_FOREST_DOMAINS and ALL_DOMAINS
			// parse as true; otherwise the list holds just the chosen domain.
			if (includeForestDomains && Boolean.parseBoolean(request.getParameter("ALL_DOMAINS"))) {
				domainNameList = DomainHandler.getForestDomainNameList(domainName);
			} else {
				domainNameList.add(domainName);
			}

			JSONObject obj = OUUtil.getGroupAndOu(domainNameList, objType, navigationDetails, sortingDetails, searchDetails, domainVsOus,
					domainVsGroups, domainVsUsers, includeForestDomains);
			// getConfiguredDomains returns null on error, and putting null leaves
			// CONFIGURED_DOMAINS out of the reply.
			if (Boolean.parseBoolean(request.getParameter("SHOW_SELECT_DOMAIN"))) {
				obj.put("CONFIGURED_DOMAINS", getConfiguredDomains(domainName, includeForestDomains));
			}

			CommonUtil.setResponseJSON(response, obj.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With the flag true, lists the domains of the given domain's forest for the login user and,
	 * when there are more than one, puts an ALL_DOMAINS entry first, so three forest domains give
	 * four entries and one domain is returned unchanged. With the flag false it returns
	 * getDomainListObject as is. Any exception, including unboxing a null flag, is printed and
	 * null is returned.
	 */
	public static JSONArray getConfiguredDomains(String domainName, Boolean isForestDomainsOnly) {
		try {
			if (isForestDomainsOnly) {
				String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");

				JSONArray domainList = DomainHandler.getForestDomainListObject(rootDomainNamingcontext, AuthUtil.getUserCredential().getLoginId());
				if (domainList.length() > 1) {
					Properties domainProp = new Properties();
					domainProp.put("CLIENT_VALUE", "adssp.common.text.all");
					domainProp.put("SERVER_VALUE", "ALL_DOMAINS");
					JSONArray allDomainList = new JSONArray();
					allDomainList.put(domainProp);
					for (int i = 0; i < domainList.length(); i++) {
						allDomainList.put(domainList.get(i));
					}
					return allDomainList;
				}
				return domainList;
			} else {
				return DomainHandler.getDomainListObject();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}
	/*
	 * REQUEST_PARAMS: id -> Node id,
	 * domainDetails: [DOMAIN_NAME, isSelectAllOUs(defaults to true)]
	 */

	public void getTreeViewOu(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String id = request.getParameter("id");
			String domainDetails = request.getParameter("domainDetails");

			JSONObject domainDetailsObj = new JSONObject(domainDetails);
			// A missing or empty DOMAIN_NAME goes to the default-domain branch; a given name is
			// checked against the non-forest list and replaced by its first entry when not found.
			if (domainDetailsObj.has("DOMAIN_NAME") && !domainDetailsObj.optString("DOMAIN_NAME", null).isEmpty()) {
				String domainName = domainDetailsObj.optString("DOMAIN_NAME", null);
				ArrayList permitedDomainNameList = DomainHandler.getDomainNameList(false);
				if (!permitedDomainNameList.contains(domainName)) {
					domainName = (String) permitedDomainNameList.get(0);
				}
				domainDetailsObj.put("DOMAIN_NAME", domainName);
				domainDetailsObj.put("DOMAIN_GUID", DomainHandler.getDomainGUID(domainName));
			} else {
				String domainName = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
				domainDetailsObj.put("DOMAIN_NAME", domainName);
				domainDetailsObj.put("DOMAIN_GUID", DomainHandler.getDomainGUID(domainName));
			}

			// optString reads a JSON boolean or string as text, so true, "true" or a missing key
			// give true and any other value gives false; it is stored back as a real boolean.
			boolean isSelectAllOUs = Boolean.parseBoolean(domainDetailsObj.optString("isSelectAllOUs", "true"));
			domainDetailsObj.put("isSelectAllOUs", isSelectAllOUs);

			JSONArray returnData = OUUtil.getTreeViewOuList(id, domainDetailsObj);
			CommonUtil.setResponseJSON(response, returnData.toString());
		} catch (Exception e) {

			JSONObject returnData = new JSONObject();
			// Failures return HTTP 500 with eSTATUS set to the NativeException message or, for any
			// other exception, a generic resource key.
			returnData.put("eSTATUS", e instanceof NativeException ? ((NativeException) e).getExceptionMsg() : "adssp.common.text.unexpected_error");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			CommonUtil.setResponseJSON(response, returnData.toString());
			e.printStackTrace();
		}
	}

}

/*
 * Handles admin requests for site-based DC configuration: listing domains, fetching the DCs for a
 * selected OU GUID, and saving OU-to-DC assignments. The class is a singleton with ordinary
 * methods, not an HttpServlet, so callers pass in the request and response. The two per-domain
 * actions first call SiteBasedDCHandler.isRequestForValidDomain. If that returns false, they
 * return an access-denied eSTATUS at once; otherwise they pass the parsed parameters to
 * SiteBasedDCHandler and write its JSON result.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.adssp.server.admin.SiteBasedDCHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SiteBasedDCServlet {

	private static volatile SiteBasedDCServlet instance = null;
	/**
	 * The logger is named after SiteBasedDCHandler, so this class's records appear under that
	 * handler's logger name.
	 */
	private static Logger logger = Logger.getLogger(SiteBasedDCHandler.class.getName());

	/**
	 * Uses double-checked locking on the volatile field. With no explicit constructor, the default
	 * public constructor still lets other code create instances.
	 */
	public static SiteBasedDCServlet getInstance() {
		if (instance == null) {
			synchronized (SiteBasedDCServlet.class) {
				if (instance == null) {
					instance = new SiteBasedDCServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Reports the result under "message" rather than sSTATUS or eSTATUS. On failure only the
	 * exception message is logged, without a stack trace.
	 */
	public void getDomainData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		try {
			responseObject.put("DOMAIN_DETAILS", DomainHandler.getDomainListObject());
			responseObject.put("message", "adssp.common.text.success");
		} catch (Exception e) {
			responseObject.put("message", "adssp.common.text.failure");
			logger.log(Level.SEVERE, "Exception while getting domain data:: "+e.getMessage());
		}
		CommonUtil.setResponseJSON(request, response, responseObject);
	}
	
	/**
	 * Checks the domain, decodes SEARCH_QUERY, restores quotes in NAVIGATION_DETAILS, and bundles
	 * these with IS_SEARCH_MODE (false if missing) for the handler. The handler's object replaces
	 * responseObject entirely, so on success only its keys are returned.
	 */
	public void getDCsForGUID(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		try {
			JSONObject requestObject = new JSONObject();
			CommonUtil.parseRequest(request, requestObject);
			String domainName = requestObject.optString("DOMAIN_NAME", null);
			boolean isRequestForValidDomain = SiteBasedDCHandler.isRequestForValidDomain(domainName);
			if(!isRequestForValidDomain){
				responseObject.put("eSTATUS", "adssp.admin.systemutils.dc_configuration.site_based_dc.access_denied_for_domain");
				CommonUtil.setResponseJSON(request, response, responseObject);
				return;
			}
			String selectedGUID = requestObject.optString("SEL_GUID", null);
			String navigationDetails = requestObject.optString("NAVIGATION_DETAILS", null);
			String isChangeDomain = requestObject.optString("IS_CHANGE_DOMAIN", null);
			boolean isSearchMode = requestObject.optBoolean("IS_SEARCH_MODE", false);
			String searchData = requestObject.optString("SEARCH_QUERY", null);
			searchData = StringUtil.decodeURIComponent(searchData);
			if(navigationDetails!=null){
				// Quotes arrive HTML-escaped as &quot; and are restored before the details are
				// passed on.
				navigationDetails = navigationDetails.replaceAll("&quot;", "\"");
			}
			JSONObject navigationAndSearchData = new JSONObject();
			navigationAndSearchData.put("navigationDetails", navigationDetails);
			navigationAndSearchData.put("isSearchMode", isSearchMode);
			navigationAndSearchData.put("searchData", searchData);
			
			// Any letter case of "true" triggers the cleanup, and it runs before the DC lookup so
			// that the lookup sees the cleared mapping table.
			if(isChangeDomain != null && isChangeDomain.equalsIgnoreCase("true")) {
				SiteBasedDCHandler.clearDeletedDcInDcMappingTable(domainName);
			}
			responseObject = SiteBasedDCHandler.getDCsForGUID(selectedGUID, domainName, navigationAndSearchData);
			
		} catch (Exception e) {
			responseObject.put("eSTATUS", "adssp.common.text.failure");
			logger.log(Level.SEVERE, "Exception while getting DC list for the OU GUID:: "+e.getMessage());
		}
		CommonUtil.setResponseJSON(request, response, responseObject);
	}
	
	/**
	 * Reads DATA_MODEL as a URI-encoded JSON string, decodes it, and parses it as a JSONObject for
	 * SiteBasedDCHandler.updateDCForOU. Passes OVER_WRITE_PB_DCS, which defaults to false. The
	 * response is written inside the try on success and again in the catch on failure.
	 */
	public void updateDCsForOU(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		String message = "adssp.common.text.success_update";
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			JSONObject requestObject = new JSONObject();
			CommonUtil.parseRequest(request, requestObject);
			String OUAndDcData = requestObject.optString("DATA_MODEL", null);
			OUAndDcData = StringUtil.decodeURIComponent(OUAndDcData);
			String domainName = requestObject.optString("DOMAIN_NAME", null);
			boolean isRequestForValidDomain = SiteBasedDCHandler.isRequestForValidDomain(domainName);
			if(!isRequestForValidDomain){
				responseObject.put("eSTATUS", "adssp.admin.systemutils.dc_configuration.site_based_dc.access_denied_for_domain");
				CommonUtil.setResponseJSON(request, response, responseObject);
				return;
			}
			boolean overWriteDCUpdater = requestObject.optBoolean("OVER_WRITE_PB_DCS");
			responseObject.put("message", message); 
			// The handler's result replaces responseObject, so the message key put on the line
			// before is not part of what is returned.
			responseObject = SiteBasedDCHandler.updateDCForOU(new JSONObject(OUAndDcData), domainName, overWriteDCUpdater, rb);		
			CommonUtil.setResponseJSON(request, response, responseObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating the DC's for OUs:: "+e.getMessage(), e);
			responseObject.put("eSTATUS", "adssp.common.text.failure");
			CommonUtil.setResponseJSON(request, response, responseObject);
		}
	}
	
}

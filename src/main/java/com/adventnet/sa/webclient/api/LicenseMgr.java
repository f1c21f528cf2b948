/*
 * Handles license upgrade and license detail requests and passes results back through the
 * `RESPONSE` request attribute, returning "result". `upgrade` applies the submitted license text
 * and refreshes device status when the upgrade succeeds. `getLicenseDetails` reshapes the
 * license's component details into a flat map of localized labels to localized values. It does
 * this using a fixed table of component groups and keys. One shared instance is created lazily.
 */
package com.adventnet.sa.webclient.api;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseMgr
{
	  private static Logger logger = Logger.getLogger("ADSLogger");
	  private static final String SUCCESS = "Success";
	  /**
	   * Each component group name maps to entries pairing a license property `KEY` with a
	   * `DISPLAY_VALUE` resource key. The same text is parsed inside `getLicenseDetails`.
	   */
	  private static final String DISPLAY_TEXT = "{NA:[{KEY:NumberOfHosts,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_hosts},{KEY:NumberOfServers,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_servers},{KEY:NumberOfWorkStations,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_workstations},{KEY:NumberOfSyslogDevices,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_syslogDevices},{KEY:NumberOfApplications,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_applications},{KEY:NumberOfIISSites,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_iis_sites},{KEY:NumberOfSQLServers,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_sql_servers},{KEY:NumberOfLinuxFIMServers,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_linuxfim_servers}],AdvancedThreatAnalytics:[{KEY:AdvancedThreatAnalytics,DISPLAY_VALUE:ADVANCED_THREAT_ANALYTICS}],Cloud Accounts:[{KEY:NumberOfCloudAccounts,DISPLAY_VALUE:ela.statuscode.displaytext.license.component.count.cloudaudit.accounts}]}";
	  private static volatile LicenseMgr instance = null;

	  /**
	   * The private constructor leaves `getInstance` as the only way to obtain an object.
	   */
	  private LicenseMgr() {

	  }

	  public static LicenseMgr getInstance() {
	    if (instance == null) {
	      synchronized (LicenseMgr.class) {
	        if (instance == null) {
	          instance = new LicenseMgr();
	        }
	      }
	    }
	    return instance;
	  }

	  public String upgrade(HttpServletRequest request, HttpServletResponse response)
	    throws Exception
	  {
		try {
		    String upgradeStatusMsg = null;
		    String licenseContent = request.getParameter("license");
		    // When the handler returns false, `RESPONSE` is set to null and the log shows null.
		    // Device status is refreshed only after a successful upgrade.
		    if (LicenseHandler.getInstance().upgradeLicenseContentNewFromat(licenseContent)) {
		      upgradeStatusMsg = "Success";
		      InheritedDeviceHandler.updateDeviceStatusBasedOnLicense();
		    }
		    request.setAttribute("RESPONSE", upgradeStatusMsg);
		    logger.log(Level.INFO, "License upgrade staus - " + upgradeStatusMsg);
		  } catch (BaseStatusCode statusCode) {
		    logger.log(Level.INFO, "Exception while applying license : " + statusCode);
		    request.setAttribute("RESPONSE", statusCode.getOrgStatusCode());
		  } catch (Exception e) {
		    logger.log(Level.INFO, "Exception while applying license : " + e);
		    request.setAttribute("RESPONSE", e.getMessage());
		  }

		  return "result";
	  }
      public String getLicenseDetails(HttpServletRequest request, HttpServletResponse response)
        throws Exception
      {
    	ProductBundle rb = ProductBundle.getInstance();

        String localeString = request.getParameter("locale");
        // An explicit `locale` parameter wins; otherwise the locale comes from the request.
        Locale locale = localeString != null ? I18NUtil.getLocale(localeString) : I18NUtil.getLocale(request);
        try {
          JSONObject licenseDetails = LicenseManager.getLicenseDetails();
          JSONObject components = new JSONObject("{NA:[{KEY:NumberOfHosts,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_hosts},{KEY:NumberOfServers,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_servers},{KEY:NumberOfWorkStations,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_workstations},{KEY:NumberOfSyslogDevices,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_syslogDevices},{KEY:NumberOfApplications,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_applications},{KEY:NumberOfIISSites,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_iis_sites},{KEY:NumberOfSQLServers,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_sql_servers},{KEY:NumberOfLinuxFIMServers,DISPLAY_VALUE:ela.tab.license.ads_text.no_of_linuxfim_servers}],AdvancedThreatAnalytics:[{KEY:AdvancedThreatAnalytics,DISPLAY_VALUE:ADVANCED_THREAT_ANALYTICS}],Cloud Accounts:[{KEY:NumberOfCloudAccounts,DISPLAY_VALUE:ela.statuscode.displaytext.license.component.count.cloudaudit.accounts}]}");
          JSONObject componentDetails = new JSONObject();
          Iterator<?> iterator = components.keys();
          while(iterator.hasNext()) {
        	  String key = (String) iterator.next();
        	  JSONArray propList = components.getJSONArray(key);
        	  // A license without `COMPONENT_DETAILS` throws here, and `RESPONSE` then carries the
        	  // exception message.
        	  JSONObject licenseComponentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
        	  if (licenseComponentDetails.has(key)) {
        		  // Reading the group with `optString` and reparsing it accepts the group whether
        		  // it is stored as a nested object or as JSON text.
        		  JSONObject licenseKeyComponentDetails = new JSONObject(licenseComponentDetails.optString(key, null));
        		    for (int i = 0;i < propList.length(); i++) {
    	        		JSONObject prop = (JSONObject) propList.get(i);
    	        		// Only keys listed in the table are copied, under their localized label,
    	        		// and all groups merge into one flat object. Example: NA holding
    	        		// {"NumberOfServers":"unlimited"} yields the `no_of_servers` label mapped
    	        		// to the `license.unlimited` text.
    	        		if (licenseKeyComponentDetails.has(prop.optString("KEY", null))) {
    	        			componentDetails.put(
    	        					rb.getString(locale, prop.optString("DISPLAY_VALUE", null)), getLicenseKeyValue(licenseKeyComponentDetails.optString(prop.optString("KEY", null), null), rb, locale)
    	        			);
    	        		}
        		    }
        	  }
          }
    	  // The flattened map replaces the original `COMPONENT_DETAILS`, and the other license
    	  // fields pass through unchanged.
    	  licenseDetails.put("COMPONENT_DETAILS", componentDetails);
          request.setAttribute("RESPONSE", licenseDetails.toString());
        } catch (Exception e) {
          request.setAttribute("RESPONSE",e.getMessage());
        }

        return "result";
      }
      
      /**
       * "true", "false" and "unlimited" become localized words, and any other value such as "25"
       * is returned unchanged.
       */
      private static String getLicenseKeyValue(String value, ProductBundle rb, Locale locale) {
    	  switch (value) {
    	  	case "true":
    	  		return rb.getString(locale, "license.enabled");
    	  	case "false":
    	  		return rb.getString(locale, "license.disabled");
    	  	case "unlimited":
    	  		return rb.getString(locale, "license.unlimited");
    	  	default:
    	  		return value;
    	  }

      }
}

/*
 * Builds the JSON request for a directory lookup of one user by object GUID, using the stored
 * details of that user's domain. It also turns a lookup response into a localized JSON array
 * through UserDetailsUtil.
 */
package com.calvodex.ela.server.incident.workbench.tab.util;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.incident.workbench.tab.util.DomainUserUtil;
import com.calvodex.itsf.common.util.UserDetailsUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELADomainUserUtil extends DomainUserUtil {

	public static JSONObject getADUserDetailsRequest(String domainName, String objectGUID) throws Exception {

		JSONObject result = new JSONObject();
		// drop the enclosing first and last character of the GUID
		objectGUID = objectGUID.substring(1, (objectGUID.length() - 1));

		JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);

		// If the domain has no details or no DOMAIN_ID, the object stays empty and is returned
		// that way.
		if (domainDetails != null && domainDetails.has("DOMAIN_ID") && objectGUID != null) {

			String userName = domainDetails.optString("USER_NAME");

			// Keeps the text after the first backslash, so "CORP\admin" gives "admin"; with no
			// backslash, indexOf is -1, the start becomes 0 and the whole name stays.
			userName = userName.substring(userName.indexOf("\\") + 1);

			result.put("DOMAIN_DNS_NAME", domainDetails.optString("DOMAIN_DNS_NAME"));
			result.put("USER_DOMAIN_NAME", domainDetails.optString("DOMAIN_DNS_NAME"));
			result.put("DOMAIN_FLAT_NAME", domainDetails.optString("DOMAIN_FLAT_NAME"));
			// A missing DC_LIST gives "" from optString, which the JSONArray constructor rejects
			// with a JSONException.
			result.put("DC_LIST", new JSONArray(domainDetails.optString("DC_LIST")));
			result.put("USER_NAME", userName);
			result.put("USER_DISTINGUISHED_NAME", userName);
			result.put("PASSWORD", domainDetails.optString("PASSWORD"));
			result.put("IS_AUTHENTICATION_REQUIRED", domainDetails.optString("IS_AUTHENTICATION_REQUIRED"));
			result.put("OBJECT_GUID", objectGUID);
		}

		return result;
	}

	public static JSONArray getUserDetails(JSONObject response, Locale locale) throws Exception {

		JSONArray result = null;

		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

		// A null response or one with no keys gives null, not an empty array.
		if (response != null && response.length() > 0) {
			result = UserDetailsUtil.processUserJSONData(response, resourceBundle);
		}

		return result;
	}
}

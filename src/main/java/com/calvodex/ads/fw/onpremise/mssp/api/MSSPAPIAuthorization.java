/*
 * Decides whether the current user may call a REST endpoint: the default admin passes at once,
 * URIs matching the admin pattern reject non-admins, and three named endpoints also require the
 * user to be delegated and enabled for a product id read from the request. A refusal is an
 * exception carrying a code string, never a false return.
 */
package com.calvodex.ads.fw.onpremise.mssp.api;

import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSSPAPIAuthorization implements RestAPIAuthorization {
	
	private static final String ADMIN_URIS = CommonUtil.getProductParamValue("ADMIN_ALLOWED_URLS");

	public boolean isAuthorized(HttpServletRequest request) throws Exception {
		String requestURI = request.getRequestURI();
		Long userId = UserHandler.getUserId();
		if (UserHandler.isDefaultAdmin()) {
			return true;
		}
		// Pattern.matches needs the whole URI to match, not just a substring.
		if (Pattern.matches(ADMIN_URIS, requestURI) && !UserHandler.isAdmin(userId)) {
			throw new Exception("00000008");
		}
		if (requestURI.equals("/RestAPI/WC/HealthMonitoring") || requestURI.equals("/RestAPI/WC/MSSPSync")) {
			// A missing or non-numeric PRODUCT_ID makes parseLong throw, so the request fails
			// rather than skipping the check.
			Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
			isAuthorizedAction(userId, productId);
		}
		if(requestURI.equals("/RestAPI/WC/License")) {
			// The License endpoint sends a JSON string in the request parameter, and its clientID
			// is checked as the product id.
			JSONObject requestParams = new JSONObject(request.getParameter("request"));
			Long productId = requestParams.getLong("clientID");
			isAuthorizedAction(userId, productId);
		}
		return true;
	}
	
	private static void isAuthorizedAction(Long userId, Long productId) throws Exception {
		if (!OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled(userId, productId)) {
			throw new Exception("00000008");
		}
	}

	public void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
		
	}

}

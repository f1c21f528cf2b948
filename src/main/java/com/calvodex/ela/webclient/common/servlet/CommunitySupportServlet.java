/*
 * Handles GET requests for the support page by adding a mail link request attribute for
 * trial-licensed users whose locale country is Japan, then forwarding every request to the
 * supportAction path.
 */
package com.calvodex.ela.webclient.common.servlet;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.util.ServletRequestForwardHandler;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommunitySupportServlet extends HttpServlet {
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		String language = ResourceBundleMgr.getInstance().getLocale(request).getCountry();
		LicenseComponents.LicenseCategory category = LicenseHandler.getInstance().getLicenseCategory();
		
		// getCountry returns the locale's country code, not its language, and the comparison
		// ignores case.
		if("JP".equalsIgnoreCase(language) && category == LicenseComponents.LicenseCategory.TRIAL)
		{
			request.setAttribute("MAILUS_LINK","https://www.vendor-jp.example/support/");
		}
		ServletRequestForwardHandler.forwardToURLPath(request, response, "/supportAction","supportAction");
	}
}

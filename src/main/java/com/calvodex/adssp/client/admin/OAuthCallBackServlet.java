/*
 * Handles the OAuth 2.0 redirect: it compares the returned state with the stored
 * SDP_CLOUD_URL_STATE product parameter and, on a match, removes that parameter and stores either
 * the code and upper-cased location or an error key. On a mismatch it stores an
 * invalid-authorization error key. Every path writes parameters for the product looked up by its
 * fixed name and answers with a script that closes the browser window.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class OAuthCallBackServlet.
 * This servlet handles the oauth redirection for the OAuth 2.0 Authorization process.
 */
public class OAuthCallBackServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(OAuthCallBackServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Long productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus Cloud");
		String error = request.getParameter("error");
		// Removing the stored state after a match means a second callback with the same state
		// takes the mismatch path.
		if ((CommonUtil.getProductParamValue(productId, "SDP_CLOUD_URL_STATE")).equalsIgnoreCase(request.getParameter("state"))) {
			CommonUtil.removeProductParam(productId, "SDP_CLOUD_URL_STATE");
			if (error == null) {
				CommonUtil.setProductParamValue(productId.toString(), "AUTH_TOKEN", request.getParameter("code"));
				CommonUtil.setProductParamValue(productId.toString(), "AUTH_DC", (request.getParameter("location")).toUpperCase());
				LOGGER.log(Level.INFO, "IntegrationHandler :: sdpCloudCheckAuthStatus :: AUTHORIZATION_TOKEN received successfully");
			} else {
				LOGGER.log(Level.INFO, "IntegrationHandler :: sdpCloudCheckAuthStatus :: error occurred while authorization :: ".concat(request.getParameter("error")));
				// Only access_denied is mapped to a message key; any other error code is stored as
				// sent.
				CommonUtil.setProductParamValue(productId.toString(), "SDP_CLOUD_ERROR", error.equals("access_denied") ? "adssp.common.error.access_denied" : error);
			}
		} else {
			LOGGER.log(Level.INFO, "IntegrationHandler :: sdpCloudCheckAuthStatus :: error occurred while authorization :: received mismatch state");
			CommonUtil.setProductParamValue(productId.toString(), "SDP_CLOUD_ERROR", "adssp.admin.integration.sdp_cloud.invalid_authorization_code_or_dc");
		}
		// The window-closing script is sent whatever the outcome, so results reach the caller only
		// through the stored product parameters.
		response.setContentType("text/html");
		response.getWriter().println("<script>window.close();</script>");
	}
}

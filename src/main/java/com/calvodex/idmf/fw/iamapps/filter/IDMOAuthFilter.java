/*
 * Servlet filter that gates OAuth requests by the configuration identifier and action taken from
 * the request path. Requests whose identifier is "common" pass straight down the chain. Otherwise
 * the identifier must be a valid OAuth request URI and its app must allow OAuth login, or an
 * exception ends the request. A denied login with a current user is audited first. An "authorize"
 * action is audited, buffered, bound to a cookie session and redirected to the product access URL,
 * while other actions continue down the chain; any exception is logged, its message set as the
 * "error" attribute, and the request forwarded to a configured error JSP.
 */
package com.calvodex.idmf.fw.iamapps.filter;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthErrorCode;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IDMOAuthFilter implements Filter{

	private static final Logger LOGGER = Logger.getLogger(IDMOAuthFilter.class.getName());

	@Override
	public void init(FilterConfig fc) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		String requestUrlPath = request.getPathInfo();

		// optString returns an empty string for a missing key, so the comparisons below never see
		// null.
		JSONObject urlPaths = IDMOAuthRequestHandler.getURLPaths(requestUrlPath);
		String oauthAction = urlPaths.optString("OAUTH_ACTION");
		String configIdentifier = urlPaths.optString("CONFIG_IDENTIFIER");
		try{

			I18N.getInstance().getBundle();

            if(configIdentifier.equalsIgnoreCase("common")){
                filterChain.doFilter(servletRequest, servletResponse);
            }else{

				boolean isValidOAuthReqUri = IDMAPIFactory.getIdmApplicationsImpl().isValidOAuthReqUri(configIdentifier);
				if(!isValidOAuthReqUri){
					throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZE_REQUEST.getI18nMsg());
				}

				IDMApplicationsInterface idmAppImpl = IDMAPIFactory.getIdmApplicationsImpl();
				idmAppImpl.handlePersistence(configIdentifier);

				// getLong throws when the config has no APP_CONFIG_ID, which sends the request to
				// the error JSP through the catch block.
				Long appConfigId = IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier).getLong("APP_CONFIG_ID");

				if(!IDMOAuthHandler.isValidToOAuthLogin(configIdentifier)){ //App disabled should not be accessible by the user

					Long userId = idmAppImpl.getCurrentUserId();
					// Audit the denied access attempt for a logged-in user
					if(appConfigId != null && userId!=null && userId!=0){
						JSONObject userDetails = idmAppImpl.getUserLoginDetails(request);

						JSONObject auditParams = new JSONObject();
						auditParams.put("APP_CONFIG_ID", appConfigId);

						auditParams.put("USER_ID",  userDetails.optLong("LOGIN_ID"));
						auditParams.put("USER_NAME", userDetails.optString("USERNAME"));

						auditParams.put("TIMESTAMP", System.currentTimeMillis());
						auditParams.put("ACCESS_STATUS", false);
						auditParams.put("REMARKS","idmf.iamapps.sso.oauth.error.app_not_enabled");
						auditParams.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());

						auditParams.put("IS_IDP_INITIATED", false);
						auditParams.put("MODULE", "idmf.iamapps.module.sso.oauth");
						auditParams.put("MODULE_NAME", "OAUTH_SSO");

						// The application name comes from the app configuration record, not from
						// the OAuth properties.
						auditParams.put("APPLICATION_NAME", IDMAppConfigurationHandler.getAppConfigDetails(appConfigId).optString("APPLICATION_NAME"));

						IDMAPIFactory.getIdmApplicationsImpl().auditApplicationAccess(request, auditParams);

					}

	                // Thrown whether or not the audit ran, so a disabled app gives the same error
	                // as an invalid request URI.
	                throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZE_REQUEST.getI18nMsg());
				}

				if(oauthAction.equals("authorize")){
				    // The audit id is created first so it can be handed to the buffered request.
				    // The buffer's request id is then what the cookie session stores before the
				    // browser is redirected.
				    Long auditId = IDMOAuthHandler.auditOAuthAuthorizationRequest(request);
				    String oauthRequestId=IDMOAuthHandler.addAuthorizationReqBuffer(request,auditId);
					idmAppImpl.addOAuthCookieSession(appConfigId, oauthRequestId, request, response);
					response.sendRedirect(idmAppImpl.getProductAccessURL());
				}else{
					filterChain.doFilter(servletRequest, servletResponse);
				}

            }
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			request.setAttribute("error",e.getMessage());
			// Nested so that a failure while forwarding to the error page is only logged and never
			// leaves the filter.
			try {
				IDMApplicationsInterface applicationsInterface=IDMAPIFactory.getIdmApplicationsImpl();
				JSONObject ssoResponseFormJSPPath=applicationsInterface.getSSORediectUrls();
				request.getRequestDispatcher(ssoResponseFormJSPPath.getString("OAUTH_RESP_ERROR_JSP_PATH")).forward(request, response);
			}catch(Exception ex){
				LOGGER.log(Level.SEVERE, "Exception :: ", ex);
			}
		}
	}

	@Override
	public void destroy() {

	}
}

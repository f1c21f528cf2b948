/*
 * Completes an OAuth authorization after the user has logged in: the pending request is found
 * through the OAUTH_REQUEST_ID cookie, then validated, authorized and answered at the client's
 * redirect_uri. doPost drives the sequence, authorize checks the handler's result and response
 * mode, and sendOauthResponse delivers the result by query, fragment or form post. Success and
 * failure both update the authorization audit and the app access audit under the cached AUDIT_ID.
 * A failure forwards to the configured error page with the message in the error attribute, and GET
 * takes the same path as POST.
 */
package com.calvodex.idmf.fw.iamapps.client.oauth;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthErrorCode;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IDMPostAuthorizationServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(IDMPostAuthorizationServlet.class.getName());

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String oauthRequestId = null;
        IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();

        try
        {
            oauthRequestId = CommonUtil.getCookie(request, "OAUTH_REQUEST_ID");

            if (oauthRequestId == null)
            {
                throw new Exception(IDMOAuthErrorCode.INVALID_OAUTH_REQUEST.getI18nMsg());
            }

            // The cookie session is deleted before the request is validated, so it is removed even
            // when the validation below throws.
            applicationsInterface.deleteOAuthCookieSession(request, response);

            if (oauthRequestId == null || ! IDMOAuthHandler.validateOAuthRequest(oauthRequestId))
            {
                throw new Exception(IDMOAuthErrorCode.INVALID_AUTHORIZE_REQUEST.getI18nMsg());
            }

            // The request buffer is updated before the cached parameters are read, and those
            // parameters supply the AUDIT_ID used by both audits.
            IDMOAuthHandler.updateAuthorizationReqBuffer(request, oauthRequestId);

            JSONObject cachedRequestParams = IDMOAuthHandler.getOAuthRequestParams(oauthRequestId);

            // optLong gives 0 when the login details carry no LOGIN_ID.
            Long userId = applicationsInterface.getUserLoginDetails(request).optLong("LOGIN_ID");

            // authorize throws on any handler error or unsupported response mode, so the success
            // audits below run only for an accepted authorization.
            JSONObject authorizeObj = authorize(request, response, cachedRequestParams);

            IDMOAuthHandler.updateOAuthAuthorizationAudit(true, userId, null, cachedRequestParams.getLong("AUDIT_ID"));
            IDMOAuthHandler.addAppAccessAudit(request, cachedRequestParams.getLong("AUDIT_ID"));

            sendOauthResponse(request, response, authorizeObj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);

            request.setAttribute("error", e.getMessage());

            try
            {
                JSONObject cachedRequestParams = IDMOAuthHandler.getOAuthRequestParams(oauthRequestId);
                Long userId = applicationsInterface.getUserLoginDetails(request).optLong("LOGIN_ID");

                // On failure the audit id falls back to -1 when the cached parameters lack
                // AUDIT_ID. Errors in this auditing are logged and do not stop the forward in
                // finally.
                IDMOAuthHandler.updateOAuthAuthorizationAudit(false, userId, e.getMessage(), cachedRequestParams.optLong("AUDIT_ID", -1L));
                IDMOAuthHandler.addAppAccessAudit(request, cachedRequestParams.optLong("AUDIT_ID", -1L));
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception :: ", ex);
            }
            finally
            {
                JSONObject ssoResponseFormJSPPath = applicationsInterface.getSSORediectUrls();

                request.getRequestDispatcher(ssoResponseFormJSPPath.optString("OAUTH_RESP_ERROR_JSP_PATH", null)).forward(request, response);
            }
        }
    }

    public JSONObject authorize(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams) throws Exception
    {
        try
        {
            JSONObject authorizeObj = IDMOAuthRequestHandler.authorize(request, response, requestParams);

            if (authorizeObj.has("error"))
            {
                // The handler's status code, 400 by default, is applied before throwing, and the
                // description becomes the exception message that doPost records.
                JSONObject errorObj = (JSONObject) authorizeObj.get("error");

                String errorMsg = errorObj.optString("error_description", null);
                response.setStatus(errorObj.optInt("ERROR_STATUS_CODE", 400));

                throw new Exception(errorMsg);
            }

            JSONObject requestData = authorizeObj.getJSONObject("REQUEST_DATA");
            // An explicit response_mode wins. Otherwise response_type code means query and any
            // other type means form_post; for example, response_type id_token with no
            // response_mode gives form_post.
            String responseMode = requestData.optString("response_mode", requestData.optString("response_type", null).equalsIgnoreCase("code") ? "query" : "form_post");

            if (! "query".equals(responseMode) && ! "fragment".equals(responseMode) && ! "form_post".equals(responseMode))
            {
                throw new Exception(IDMOAuthErrorCode.INVALID_RESPONSE_MODE.getI18nMsg());
            }

            return authorizeObj;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while authorize of OAuth Request :: " + e.getMessage(), e);
            // Only the message is rethrown, so doPost's audit and error attribute still carry the
            // original text.
            throw new Exception(e.getMessage());
        }
    }

    private void sendOauthResponse(HttpServletRequest request, HttpServletResponse response, JSONObject authorizeObj) throws Exception
    {
        try
        {
            JSONObject requestData = (JSONObject) authorizeObj.get("REQUEST_DATA");
            JSONObject responseData = (JSONObject) authorizeObj.get("RESPONSE_DATA");

            // Derived the same way as in authorize, which has already rejected any other mode.
            String responseMode = requestData.optString("response_mode", requestData.optString("response_type", null).equalsIgnoreCase("code") ? "query" : "form_post");

            String redirectUri = requestData.optString("redirect_uri");
            String respParams = IDMOAuthRequestHandler.setURLParams(responseData);

            // Runs while the response is still uncommitted, because sendRedirect and forward both
            // commit it.
            IDMAPIFactory.getIdmApplicationsImpl().postOAuthLogin(request, response);

            if ("query".equals(responseMode))
            {
                // With redirect_uri R and parameter string code=x, query mode redirects to
                // R?code=x; fragment mode puts the same string after # instead.
                redirectUri = redirectUri + "?" + respParams;
                response.sendRedirect(redirectUri);
            }
            else if ("fragment".equals(responseMode))
            {
                redirectUri = redirectUri + "#" + respParams;
                response.sendRedirect(redirectUri);
            }
            else if ("form_post".equals(responseMode))
            {
                // Exposes the target and the raw response object as request attributes for the
                // form page.
                request.setAttribute("redirect_uri", redirectUri);
                request.setAttribute("params", responseData);

                IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
                JSONObject ssoResponseFormJSPPath = applicationsInterface.getSSORediectUrls();

                request.getRequestDispatcher(ssoResponseFormJSPPath.optString("OAUTH_RESP_FORM_JSP_PATH", null)).forward(request, response);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while sending Oauth Response :: " + e.getMessage(), e);
            // Any delivery failure is replaced by the fixed text General Exception, which doPost
            // then audits and puts in the error attribute.
            throw new Exception("General Exception");
        }
    }
}

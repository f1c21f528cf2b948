/*
 * Answers OAuth and OpenID endpoint calls by reading the action and configuration identifier from
 * the request path and dispatching to IDMOAuthRequestHandler or IDMOAuthHandler. Handler replies
 * go through sendResponse, which logs and audits them and sets status 400 when the object has an
 * error key, or 200 otherwise. GET serves discovery, keys and the IdP-initiated flow, rejects
 * token and revoke with an error object, and hands userinfo to doPost. POST handles token,
 * userinfo, keys, revoke and discovery. An exception that reaches either dispatcher stores its
 * message in the error request attribute and forwards to the error page path from
 * getSSORediectUrls.
 */
package com.calvodex.idmf.fw.iamapps.client.oauth;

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

import org.apache.http.entity.ContentType;
import org.json.JSONObject;

public class IDMOAuthApiValidationServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(IDMOAuthApiValidationServlet.class.getName());

    /**
     * The status is set before the body is printed because a servlet response cannot change status
     * once output is committed. The error key is the only failure signal, so handlers must place
     * failures under error.
     */
    public static void sendResponse(HttpServletRequest request, HttpServletResponse response, JSONObject result) throws IOException
    {
        response.setContentType(ContentType.APPLICATION_JSON.toString());

        LOGGER.log(Level.INFO,request.getPathInfo()+"| - - - - -  |"+result.toString());
        IDMOAuthHandler.auditOAuthRequest(request,result);
        if(result.has("error")){
            response.setStatus(400);
        }else {
            response.setStatus(200);
        }
        response.getWriter().print(result);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        JSONObject resultObj = new JSONObject();

        // getURLPaths splits the path. optString returns an empty string for a missing key, so an
        // absent or unknown action matches no branch and nothing is written.
        String requestUrlPath = request.getPathInfo();
        JSONObject urlPaths = IDMOAuthRequestHandler.getURLPaths(requestUrlPath);

        String oauthAction = urlPaths.optString("OAUTH_ACTION");
        String configIdentifier= urlPaths.optString("CONFIG_IDENTIFIER");
        try
        {

            if(oauthAction.equalsIgnoreCase(".well-known")){
                    // Both branches fetch the configuration for the identifier as given, so common
                    // is looked up like any other identifier.
                    if(configIdentifier.equalsIgnoreCase("common")){
                         sendResponse(request, response, IDMOAuthHandler.getWellKnowConfiguration(configIdentifier));
                    }else{
                        sendResponse(request, response, IDMOAuthHandler.getWellKnowConfiguration(configIdentifier));
                    }

            }else if (oauthAction.equals("token"))

            {
                // Token requests must use POST here, and the error object makes sendResponse reply
                // with status 400.
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", IDMOAuthErrorCode.GET_NOT_SUPPORTED_TOKEN.getI18nMsg());
                resultObj.put("error", errorObj);

                sendResponse(request, response, resultObj);
            }
            else if (oauthAction.equals("userinfo"))
            {
                // doPost parses the path again itself, so userinfo behaves the same for GET and
                // POST.
                doPost(request, response);
            }
            else if (oauthAction.equals("revoke"))
            {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", IDMOAuthErrorCode.GET_NOT_SUPPORTED_REVOKE.getI18nMsg());
                resultObj.put("error", errorObj);

                sendResponse(request, response, resultObj);
            }
            else if (oauthAction.equals("keys"))
            {
                handleKeysInfo(request, response,configIdentifier);
            }
            else if(oauthAction.equals("idpinit")){ //init flow for oauth idp

                // The response for this branch is left to processIdpFlow; nothing here calls
                // sendResponse.
                IDMOAuthRequestHandler.processIdpFlow(request,response,configIdentifier);
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);

            // The message reaches the error page as the error attribute. If the page path lookup
            // or the forward fails, that second failure is only logged.
            request.setAttribute("error", e.getMessage());

            try
            {
                IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
                JSONObject ssoResponseFormJSPPath = applicationsInterface.getSSORediectUrls();

                request.getRequestDispatcher(ssoResponseFormJSPPath.getString("OAUTH_RESP_ERROR_JSP_PATH")).forward(request, response);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception :: ", ex);
            }
        }
    }

    /**
     * Dispatches the request by the last two path segments (config identifier and action)
     * @param request
     * @param response
     * @throws ServletException
     */

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        String requestUrlPath = request.getPathInfo();
        // Drops the leading slash before splitting. For example, /tenant1/token becomes
        // tenant1/token, which gives action token and identifier tenant1; when the path has more
        // segments, only the last two count.
        requestUrlPath = requestUrlPath.substring(1, requestUrlPath.length());

        String[] urlPathList = requestUrlPath.split("/");

        int urlPathListLength = urlPathList.length;
        String oauthAction = urlPathList[urlPathListLength - 1];
        String configIdentifier = urlPathList[urlPathListLength - 2];

        try
        {
            // Action names match exactly and case-sensitively. Any other action leaves the
            // response untouched.
            if (oauthAction.equals("token"))
            {
                handleOauthToken(request, response,configIdentifier);
            }
            else if (oauthAction.equals("userinfo"))
            {
                handleUserInfo(request, response,configIdentifier);
            }
            else if (oauthAction.equals("keys"))
            {
                handleKeysInfo(request, response,configIdentifier);
            }
            else if (oauthAction.equals("revoke"))
            {
                handleTokenRevokation(request, response,configIdentifier);
            }
            else if(oauthAction.equals(".well-known/openid-configuration")){
                sendResponse(request, response,IDMOAuthHandler.getWellKnowConfiguration(configIdentifier));
            }
        }
        catch (Exception e)
        {
            // Follows the same error path as doGet: the message goes into the error attribute and
            // the request is forwarded to the configured error page.
            LOGGER.log(Level.SEVERE, "Exception :: ", e);

            request.setAttribute("error", e.getMessage());

            try
            {
                IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
                JSONObject ssoResponseFormJSPPath = applicationsInterface.getSSORediectUrls();

                request.getRequestDispatcher(ssoResponseFormJSPPath.getString("OAUTH_RESP_ERROR_JSP_PATH")).forward(request, response);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception :: ", ex);
            }
        }
    }


    /**
     * Handles the request to API /token
     * @param request
     * @param response
     */
    public void handleOauthToken(HttpServletRequest request, HttpServletResponse response, String oauthConfigIdentifier)
    {
        JSONObject resultObj;
        try        {
            // Client credentials are checked against the given configuration first. Only on
            // success is a token issued, using the client id from that check, and either the
            // validation error or the token result is sent.
            resultObj = IDMOAuthRequestHandler.validateClientAuthentication(request, "token",oauthConfigIdentifier);

            if (! resultObj.has("error"))
            {
                String clientId = resultObj.getString("OAUTH_CLIENT_ID");
                resultObj = IDMOAuthRequestHandler.getOauthToken(request, clientId);
            }
            sendResponse(request, response, resultObj);
        }
        catch (Exception e)
        {
            // Exceptions from validation, issuing or sending are only logged, so the client may
            // receive no body.
            LOGGER.log(Level.SEVERE,"Error occurred at sendOauthToken :: "+e.getMessage(),e);
        }
    }

    /**
     * Handles the request to API /userinfo
     * @param request
     * @param response
     */
    public void handleUserInfo(HttpServletRequest request, HttpServletResponse response, String oauthConfigIdentifier)
    {
        JSONObject resultObj;
        try {
            // The access token carried by the request is verified, and the user and authorization
            // ids it yields select the returned user info.
            resultObj = IDMOAuthRequestHandler.verifyAccessToken(request);

            if (! resultObj.has("error"))
            {
                // getLong throws if either id is missing, and the catch below turns that into a
                // log entry with no response.
                Long userId = resultObj.getLong("OAUTH_USER_ID");
                Long authorizationId = resultObj.getLong("OAUTH_AUTHORIZATION_ID");
                resultObj = IDMOAuthRequestHandler.getUserInfo(userId,authorizationId);
            }

            sendResponse(request, response, resultObj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error occurred at sendUserInfo :: "+e.getMessage(),e);
        }
    }


    public void handleKeysInfo(HttpServletRequest request, HttpServletResponse response, String oauthConfigIdentifier)
    {
        JSONObject resultObj;
        try {

           // Returns the key set for this configuration. It is sent with status 200 unless it
           // contains an error key.
           resultObj = IDMOAuthRequestHandler.getJWKS(oauthConfigIdentifier);
            sendResponse(request, response, resultObj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error occurred at sendUserInfo :: "+e.getMessage(),e);
        }
    }




    /**
     * Handles the request to API /revoke
     * @param request
     * @param response
     */
    public void handleTokenRevokation(HttpServletRequest request, HttpServletResponse response, String oauthConfigIdentifier )
    {
        JSONObject resultObj;
        try
        {
            // Follows the same two steps as the token endpoint but validates for the revoke
            // action, so a client that fails authentication never reaches revokeToken.
            resultObj = IDMOAuthRequestHandler.validateClientAuthentication(request, "revoke",oauthConfigIdentifier);

            if (! resultObj.has("error"))
            {
                String clientId = resultObj.getString("OAUTH_CLIENT_ID");
                resultObj = IDMOAuthRequestHandler.revokeToken(request, clientId);
            }

            sendResponse(request, response, resultObj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error occurred at sendUserInfo :: "+e.getMessage(),e);
        }
    }
}

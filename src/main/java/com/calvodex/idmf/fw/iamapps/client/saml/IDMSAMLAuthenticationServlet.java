/*
 * Finishes a SAML single sign-on by building a SAML response for the signed-in user. A request id
 * from the SAML_REQ_ID cookie is used to look up stored request data through SSOSAMLHandler, and
 * its AUTHENTICATION_METHOD chooses between the IdP-initiated and SP-initiated paths. Each path
 * checks that the user is valid and that the application is assigned to the user's entity, then
 * builds the response and includes the form JSP named by getSSORediectUrls. On failure, the error
 * key goes into the saml_error request attribute and an error JSP is included. In a finally block,
 * each path deletes the stored request data and writes an audit record.
 */
package com.calvodex.idmf.fw.iamapps.client.saml;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLRequestHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLUtil;

import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class IDMSAMLAuthenticationServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(IDMSAMLAuthenticationServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET is passed to doPost, so both HTTP methods run the same cookie lookup and dispatch.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String samlReqID = null;
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // The cookie name is matched case-insensitively, and the break means only the
                    // first matching cookie is used.
                    if (cookie.getName().equalsIgnoreCase("SAML_REQ_ID")) {
                        samlReqID = cookie.getValue();
                        // A cookie with the same name and max age 0 tells the browser to drop it,
                        // so a repeated request without a fresh cookie ends in invalid_request.
                        Cookie delCookie = new Cookie("SAML_REQ_ID", "");
                        delCookie.setMaxAge(0);
                        resp.addCookie(delCookie);
                        break;
                    }
                }
            }
            // The content type is set before any branching, so both the success and the error
            // includes are served as HTML.
            resp.setContentType("text/html");
            if (samlReqID == null) {
                // The message is an error key, not display text; the catch below copies it into
                // saml_error for the error JSP.
                throw new Exception("idmf.iamapps.sso.saml.error.invalid_request");
            }
            // The data is only read here to choose a path; each path method loads it again for the
            // rest of its fields.
            JSONObject samlRequestData = SSOSAMLHandler.getSAMLReqData(samlReqID);
            String authMethod = samlRequestData.optString("AUTHENTICATION_METHOD");
            // If AUTHENTICATION_METHOD is missing or matches neither value, optString yields ""
            // and neither branch runs, so nothing is included and the stored data is not deleted
            // here.
            if (authMethod.equalsIgnoreCase("idpInitiatedSSO")) {
                idpInitiatedSSO(req, resp, samlReqID);
            } else if (authMethod.equalsIgnoreCase("spInitiatedSSO")) {
                spInitiatedSSO(req, resp, samlReqID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
            req.setAttribute("saml_error", e.getMessage());
            try {
                // The error page path is fetched again here because this catch has no access to
                // the path methods' lookup; any failure while including it is only logged.
                IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
                JSONObject samlResponseFormJSPPath = applicationsInterface.getSSORediectUrls();
                req.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(req, resp);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception :: ", ex);
            }
        }

    }

    /**
     * IdP-initiated flow: there is no AuthnRequest from the service provider, so issuer properties
     * and the relay state come from the application's own SAML configuration.
     */
    private void idpInitiatedSSO(HttpServletRequest req, HttpServletResponse resp, String samlReqID) {
        // It starts empty so the catch blocks can call optString even when the failure happens
        // before getSSORediectUrls; the error JSP path is then null.
        JSONObject samlResponseFormJSPPath = new JSONObject();
        // Audit fields are filled in step by step, so the record written in finally holds whatever
        // was known when a failure happened. ACCESS_STATUS starts true and is set false by the
        // catches.
        JSONObject auditParams = new JSONObject();
        try {
            IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
            try {
                JSONObject samlRequestData = SSOSAMLHandler.getSAMLReqData(samlReqID);
                String appName = samlRequestData.optString("APP_NAME");
                // optLong gives 0 when APP_CONFIG_ID is absent, and that 0 is then used for every
                // lookup below.
                Long appConfigId = samlRequestData.optLong("APP_CONFIG_ID");
                String configIdentifier = samlRequestData.optString("CONFIG_IDENTIFIER");
                auditParams.put("CLIENT_DETAILS", CommonUtil.getClientDetails(req).toString());
                auditParams.put("APP_CONFIG_ID", appConfigId);
                auditParams.put("IS_IDP_INITIATED", true);
                auditParams.put("ACCESS_STATUS", true);
                auditParams.put("MODULE", "idmf.iamapps.module.sso.saml");
                auditParams.put("MODULE_NAME", "SAML_SSO");
                auditParams.put("APPLICATION_NAME", IDMAppConfigurationHandler.getAppConfigDetails(appConfigId).optString("APPLICATION_NAME"));
                samlResponseFormJSPPath = applicationsInterface.getSSORediectUrls();
                // USER_ID and USER_NAME are recorded before the validity check, so rejected
                // attempts are still audited with the login details that were found.
                JSONObject userLoginDetails = applicationsInterface.getUserLoginDetails(req);
                auditParams.put("USER_ID", userLoginDetails.optLong("LOGIN_ID"));
                auditParams.put("USER_NAME", userLoginDetails.optString("USER_DISPLAY_NAME"));

                if (!userLoginDetails.optBoolean("IS_VALID_USER")) {
                    throw new Exception("idmf.iamapps.sso.saml.error.invalid_user_or_not_found");
                }
                Long entityId = userLoginDetails.optLong("ENTITY_ID");
                // A valid user is still refused unless the application configuration is mapped to
                // the user's entity.
                if (!IDMEntityMappedAppsHandler.isAppAssignedForEntity(entityId, appConfigId)) {
                    throw new Exception("idmf.iamapps.sso.saml.error.app_not_assigned");
                }
                // ENTITY_ID is added only after the assignment check passes, so refused attempts
                // are audited without it.
                auditParams.put("ENTITY_ID", entityId);
                JSONObject samlProps = SSOSAMLHandler.getSAMLIssuerProps(req, appConfigId);
                JSONObject samlConfigProps = SSOSAMLHandler.getSamlConfigProps(appConfigId);
                // A missing or empty RELAY_STATE becomes null. For example, "" gives null, while
                // "/home" is passed through unchanged.
                String relayState = (samlConfigProps.has("RELAY_STATE") && !samlConfigProps.optString("RELAY_STATE", null).equals("")) ? samlConfigProps.optString("RELAY_STATE", null) : null;
                SSOSAMLHandler.setSAMLResponse(req, resp, samlProps, appName, appConfigId, relayState, userLoginDetails, configIdentifier);
                // This is reached only if setSAMLResponse returned without throwing; the form JSP
                // is included after the response has been built.
                req.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_FORM_JSP_PATH",null)).include(req, resp);
            } catch (CertificateExpiredException ce) {
                LOGGER.log(Level.SEVERE, "Exception :: " + ce.getMessage(), ce);
                req.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.cert_expired_alert");
                try {
                    auditParams.put("REMARKS", "idmf.iamapps.sso.saml.error.cert_expired_alert");
                    auditParams.put("ACCESS_STATUS", false);
                    req.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(req, resp);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception :: " + ex.getMessage(), ex);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception :: " + e.getMessage(), e);
                req.setAttribute("saml_error", e.getMessage());
                try {
                    auditParams.put("REMARKS", e.getMessage());
                    auditParams.put("ACCESS_STATUS", false);
                    req.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(req, resp);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception :: " + ex.getMessage(), ex);
                }
            } finally {
                // Deletion and auditing run on both success and failure, so each attempt removes
                // its stored request and writes one audit record.
                SSOSAMLHandler.deleteRequestData(samlReqID);
                applicationsInterface.auditApplicationAccess(req, auditParams);
            }
        } catch (JSONException je) {
            LOGGER.log(Level.SEVERE, "Exception :: " + je.getMessage(), je);
        }

    }

    /**
     * SP-initiated flow: the service provider's stored AuthnRequest is decoded and parsed to get
     * the response properties, and the relay state comes from the stored request data rather than
     * from configuration.
     */
    private void spInitiatedSSO(HttpServletRequest req, HttpServletResponse resp, String samlReqID) {
        JSONObject samlResponseFormJSPPath = new JSONObject();
        JSONObject auditParams = new JSONObject();
        try {
            IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
            try {
                JSONObject samlRequestData = SSOSAMLHandler.getSAMLReqData(samlReqID);
                // The encoded SAML request from the service provider is read from the
                // SAML_RESPONSE key of the stored data.
                String samlRequest =samlRequestData.optString("SAML_RESPONSE");
                // This relay state is passed on as read; unlike the IdP path, an empty value is
                // not turned into null.
                String relayState = samlRequestData.optString("RELAY_STATE");
                String appName = samlRequestData.optString("APP_NAME");
                Long appConfigId = samlRequestData.optLong("APP_CONFIG_ID");
                String configIdentifier = samlRequestData.optString("CONFIG_IDENTIFIER");
                auditParams.put("CLIENT_DETAILS", CommonUtil.getClientDetails(req).toString());
                auditParams.put("APP_CONFIG_ID", appConfigId);
                auditParams.put("IS_IDP_INITIATED", false);
                auditParams.put("ACCESS_STATUS", true);
                auditParams.put("MODULE", "idmf.iamapps.module.sso.saml");
                auditParams.put("MODULE_NAME", "SAML_SSO");
                auditParams.put("APPLICATION_NAME", IDMAppConfigurationHandler.getAppConfigDetails(appConfigId).optString("APPLICATION_NAME"));
                samlResponseFormJSPPath = applicationsInterface.getSSORediectUrls();
                JSONObject userLoginDetails = applicationsInterface.getUserLoginDetails(req);
                auditParams.put("USER_ID", userLoginDetails.optLong("LOGIN_ID"));
                auditParams.put("USER_NAME", userLoginDetails.optString("USER_DISPLAY_NAME"));
                if (!userLoginDetails.optBoolean("IS_VALID_USER")) {
                    throw new Exception("idmf.iamapps.sso.saml.error.invalid_user_or_not_found");
                }
                Long entityId = userLoginDetails.optLong("ENTITY_ID");
                if (!IDMEntityMappedAppsHandler.isAppAssignedForEntity(entityId, appConfigId)) {
                    throw new Exception("idmf.iamapps.sso.saml.error.app_not_assigned");
                }
                auditParams.put("ENTITY_ID", entityId);
                // Decoding happens only after the user and assignment checks, so a malformed
                // request is reported only for an assigned, valid user.
                String decodedSAMLRequest = SSOSAMLUtil.decode(samlRequest);
                // The parsed AuthnRequest takes the place of getSAMLIssuerProps from the IdP path
                // as the samlProps input to setSAMLResponse.
                JSONObject samlProps = SSOSAMLRequestHandler.parseAuthnRequest(decodedSAMLRequest, req, appConfigId);
                SSOSAMLHandler.setSAMLResponse(req, resp, samlProps, appName, appConfigId, relayState, userLoginDetails, configIdentifier);
                req.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_FORM_JSP_PATH",null)).include(req, resp);
            } catch (CertificateExpiredException ce) {
                LOGGER.log(Level.SEVERE, "Exception :: " + ce.getMessage(), ce);
                req.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.cert_expired_alert");
                try {
                    auditParams.put("REMARKS", "idmf.iamapps.sso.saml.error.cert_expired_alert");
                    // The cert-expired failure is recorded in the audit with the same fixed key
                    // that is shown on the error page.
                    auditParams.put("ACCESS_STATUS", false);
                    req.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(req, resp);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception :: " + ex.getMessage(), ex);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception :: " + e.getMessage(), e);
                req.setAttribute("saml_error", e.getMessage());
                try {
                    auditParams.put("REMARKS", e.getMessage());
                    auditParams.put("ACCESS_STATUS", false);
                    req.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(req, resp);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception :: " + ex.getMessage(), ex);
                }
            } finally {
                // As in the IdP path, the stored request is removed and the audit is written
                // whether the response was built or not.
                SSOSAMLHandler.deleteRequestData(samlReqID);
                applicationsInterface.auditApplicationAccess(req, auditParams);
            }
        } catch (JSONException je) {
            LOGGER.log(Level.SEVERE, "Exception :: " + je.getMessage(), je);
        }
    }

}

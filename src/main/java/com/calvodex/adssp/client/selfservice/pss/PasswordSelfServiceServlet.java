/*
 * Handles the password self-service flows (reset, unlock, two-factor, enrollment, disclaimer and
 * emailed secure links) by turning servlet requests into JSON request and response objects for
 * PasswordSelfServiceController and the MFA classes, then redirecting, forwarding or writing JSON.
 * The steps of a flow share state through HttpSession attributes, mainly PSS_OPERATION, PSS_PROPS,
 * MFA_PROPS, IS_GINA and ENROLLMENT_TOKEN, so the order of calls matters: validateUser, doAction
 * or secureLinkAction store the operation and properties that initApplication and
 * processDisclaimerRequest read later. Before any controller call, a request object is filled by
 * the shared CommonUtil.parseRequest and then by the local parseRequest. doGet serves only
 * secure-link URLs, and selfServiceApproval sends the links that secureLinkAction later opens.
 */
package com.calvodex.adssp.client.selfservice.pss;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.selfservice.ChangePasswordServlet;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.api.session.SessionFactory;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.mfa.AuthFactorToken;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.api.MFAAPIController;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceController;
import com.calvodex.adssp.server.selfservice.securelink.SecureLinkHandler;
import com.calvodex.adssp.server.selfservice.securelink.SendSecureLink;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only doGet is overridden, and it handles only secure-link URIs. Every other public method takes
 * the request and response as arguments and can be called on the shared instance returned by
 * getInstance.
 */
public class PasswordSelfServiceServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(PasswordSelfServiceServlet.class.getName());

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully built
     * object to other threads. This shared instance is separate from any instance the servlet
     * container creates itself.
     */
    private static volatile PasswordSelfServiceServlet instance = null;

    /*
     * To get instance of this class.
     */
    public static PasswordSelfServiceServlet getInstance() {

        // The first check runs without the lock, so calls made after the instance exists never
        // synchronize.
        if (instance == null) {
            synchronized (PasswordSelfServiceServlet.class) {
                // The check is repeated inside the lock so that two threads that both passed the
                // first check create only one instance.
                if (instance == null) {
                    instance = new PasswordSelfServiceServlet();
                }
            }
        }
        return instance;
    }

    public void initApplication(HttpServletRequest request,HttpServletResponse response) throws Exception{
        HttpSession session = request.getSession();
        // The operation was stored earlier in the flow by validateUser, doAction or
        // secureLinkAction. A session that has none falls through to the final else branch.
        String operation = (String) session.getAttribute("PSS_OPERATION");
        // If the parameter is missing the result is false, and Boolean.valueOf also gives false
        // for any value other than "true" in any letter case. The value is stored in the session
        // for later pages.
        Boolean isLoadediniFrame=request.getParameter("IS_SUBFRAME_REQUEST")!=null?Boolean.valueOf(request.getParameter("IS_SUBFRAME_REQUEST")):false;
        session.setAttribute("IS_SUBFRAME_REQUEST",isLoadediniFrame);
        // Null is turned into an empty string so that the equalsIgnoreCase chain below cannot
        // throw, and an unknown operation reaches the login redirect.
        if (operation == null) {
            operation = "";
        }
        // Reset and unlock share one self-service API. The init=true query marks the request as
        // the first load of the flow.
        if (operation.equalsIgnoreCase("reset") || operation.equalsIgnoreCase("unlock")) {
            request.getRequestDispatcher("/ServletAPI/accounts/selfservice?init=true").forward(request, response);
        } else if(operation.equalsIgnoreCase("twoFactor")){
            request.getRequestDispatcher("/ServletAPI/accounts/mfa?init=true").forward(request, response);
        }else if(operation.equalsIgnoreCase("enrollment")){
            request.getRequestDispatcher("/ServletAPI/accounts/enrollment").forward(request, response);
        } else if(operation.equalsIgnoreCase("umcp")){
            // The umcp operation is served in-process by ChangePasswordServlet, not by a forward.
            ChangePasswordServlet.getInstance().getChangePasswordProps(request,response);
        }else if(operation.equalsIgnoreCase("disclaimer")){
            processDisclaimerRequest(request, response);
        }else{
            // No known operation is in progress, so the client is sent back to a login entry
            // point. When isGina is "true" the target is AccountSession.cc?isGina=yes, otherwise
            // it is authorization.do.
            String isGina = request.getParameter("isGina");
            if (isGina == null) {
                isGina = "false";
            }
            String url = request.getContextPath() + (isGina.equalsIgnoreCase("true") ? "/AccountSession.cc?isGina=yes" : "/authorization.do");
            JSONObject responseObject = new JSONObject();
            // LOAD set to N/A together with REPLACE_LOCATION is the response shape the client uses
            // to navigate away. doAction and processDisclaimerRequest use the same shape.
            responseObject.put("LOAD", "N/A");
            responseObject.put("REPLACE_LOCATION", url);
            // The session is invalidated before the JSON is written, so leftover self-service
            // attributes cannot carry over into the login that follows.
            session.invalidate();
            CommonUtil.setResponseJSON(response, responseObject.toString()); 
        }
    }
    /**
     * @param request
     * @return JSONObject retrieves the properties for self service
     */
    public JSONObject getPSSProps(HttpServletRequest request) {
        // Builds the data for the enter-user page. Any exception is only printed, so the caller
        // may get a partly filled or empty object.
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            // The shared parser runs first and the local parseRequest second. If both write the
            // same key, JSONObject.put lets the local value win.
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            parseRequest(request, requestObject);
            PasswordSelfServiceController.getEnterUserPageDetails(requestObject, responseObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Validates the user from the request and redirects accordingly.
     * @param request
     * @param response
     * @param requestObject
     * @param responseObject
     * @throws Exception
     */
    public void validateUser(HttpServletRequest request, HttpServletResponse response, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // An empty string means success. Any non-empty value at the end of the try block sends the
        // user down the error-redirect branch.
        String pssError = "";
        try {
            HttpSession session = request.getSession();
            // PSS_PROPS in the session means an earlier self-service attempt exists. The session
            // is replaced to drop that state, but the captcha digest is copied into the new
            // session so the captcha the user just solved can still be checked.
            if (request.getSession().getAttribute("PSS_PROPS") != null) {
                String digest = (String) session.getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
                session.invalidate();
                session = request.getSession();
                session.setAttribute("SIMPLE_CAPCHA_SESSION_KEY", digest);
                // parseRequest had stored the old, now invalidated session under SESSION. It is
                // replaced so the controller works on the new session.
                requestObject.put("SESSION", request.getSession());
            }
            // optString returns an empty string when OPERATION is absent, so the attribute is
            // never null after this line.
            session.setAttribute("PSS_OPERATION", requestObject.optString("OPERATION"));
            session.setAttribute("IS_GINA", false);
            // getPSSProps must run before doSelfService, because doSelfService relies on the
            // properties it prepares in the shared objects and session.
            PasswordSelfServiceController.getPSSProps(requestObject, responseObject);
            PasswordSelfServiceController.doSelfService(request, requestObject, responseObject);
            // The session is fetched again instead of reusing the local variable, so if the
            // controller replaced the session, the PSS_ERROR read below comes from the current
            // one.
            session = request.getSession();
            if (session.getAttribute("PSS_ERROR") != null) {
                pssError = (String) session.getAttribute("PSS_ERROR");
            }
        } catch (Exception e) {
            // A RedirectException or a REDIRECT_TO_MFA message is treated as control flow, not as
            // an error. pssError stays empty and the success branch below runs.
            if (!(e instanceof RedirectException) && !(e.getMessage().equalsIgnoreCase("REDIRECT_TO_MFA"))) {
                e.printStackTrace();
                pssError = e.getMessage();
            }
        }

        if (pssError != null && pssError.length() > 0) {
            // The not-enrolled error key is replaced with its login-page variant, because this
            // message is shown on a login page.
            if (pssError.equalsIgnoreCase("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled")) {
                pssError = "adssp.reset_unlock.accounts.username.error_invalid_not_enrolled.login_page";
            }
            // The error flag and message key are kept in the session so that the login page
            // reached by the redirect can display them.
            request.getSession().setAttribute("SELF_SERVICE_ERROR", true);
            request.getSession().setAttribute("SELF_SERVICE_ERROR_MESSAGE", pssError);
            // A request from the end-user page goes to showLogin with authenticationFailed. A
            // native-app request gets no redirect at all and returns with the error only in the
            // session.
            if(requestObject.has("isFromEndUserPage")){
                response.sendRedirect(request.getContextPath() + "/showLogin.cc?action=authenticationFailed&logoutFromSSO=true");
            }else if(!requestObject.optBoolean("IS_NATIVE_APP")){
                response.sendRedirect(request.getContextPath() + "/adminLogin.cc");
            }
        } else if (requestObject.has("isFromEndUserPage")) {
            response.sendRedirect(request.getContextPath() + "/showLogin.cc?action=redirectToMFA&logoutFromSSO=true");
        } else if (requestObject.optBoolean("IS_NATIVE_APP")) {
            // Native apps get a thrown REDIRECT_TO_MFA instead of a redirect. doAction catches it
            // and forwards the request internally to the MFA servlet.
            throw new Exception("REDIRECT_TO_MFA");
        } else {
            response.sendRedirect(request.getContextPath() + "/accounts/authVerify?operation=" + request.getSession().getAttribute("PSS_OPERATION")); //No I18N
        }
    }

    /**
     * The main JSON endpoint. It checks the license and the login state, parses and decrypts the
     * request, and routes it either to the controller directly or through validateUser. The JSON
     * response is written only at the end, after the finally block has adjusted it.
     */
    public void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            Boolean isGina = (Boolean)request.getSession().getAttribute("IS_GINA");
            // A missing IS_GINA counts as false. The flag selects which licensed module is
            // checked: WinLogonExtension for GINA sessions, PasswordSelfService otherwise.
            String moduleName = ((isGina == null) ? false : isGina.booleanValue()) ? "WinLogonExtension" : "PasswordSelfService";
            // An unlicensed module has three outcomes: mobile browsers are redirected, native apps
            // get an eStatus key, and other clients get a REPLACE_LOCATION to the license error
            // page.
            if (!LicenseManager.getInstance().isModuleLicensed(moduleName)) {
                logger.log(Level.WARNING, "Module Not Licensed");
                if (MobileUtil.isMobileRequest(request)) {
                    response.sendRedirect(request.getContextPath() + "/LicenseError.cc");
                    return;
                } else if (MobileUtil.isNativeApp(request)) {
                    // This return still runs the finally block, but it skips the setResponseJSON
                    // call at the end of the method.
                    responseObject.put("eStatus", "adssp.login.freetool.domain_user_login");
                    return;
                } else {
                    responseObject.put("LOAD", "N/A");
                    responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/LicenseError.cc");
                }
            } else if(request.getUserPrincipal()!=null){
                responseObject.put("LOAD", "N/A");
                responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/authorization.do");
            }else {
                com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
                parseRequest(request, requestObject);
                // Passwords arrive encrypted by the client. They are replaced in place with plain
                // text before any controller code reads them.
                if (requestObject.has("NEW_PASSWORD")) {
                    requestObject.put("NEW_PASSWORD", ClientEncryptionHandler.getPlainText(requestObject.optString("NEW_PASSWORD", null)));
                }
                if(requestObject.has("OLD_PASSWORD")){
                    requestObject.put("OLD_PASSWORD", ClientEncryptionHandler.getPlainText(requestObject.optString("OLD_PASSWORD", null)));
                }

                // hostlist can be repeated in the query. It is used only for mobile requests with
                // at least one value: for example, hosts a and b become the array text ["a","b"],
                // which is URI-encoded and stored as a single string.
                String[] hosts = request.getParameterValues("hostlist");

                if(requestObject.optBoolean("IS_MOBILE") && hosts != null && hosts.length>0){
                     JSONArray hostlist=new JSONArray();
                     for(String host : hosts){
                         hostlist.put(host);
                     }
                     requestObject.put("hostlist",StringUtil.encodeURIComponent(hostlist.toString()));
                }

                logger.log(Level.INFO, "Passing control to PasswordSelfServiceHandler"); // No I18N
               
                // MFA_PROPS was left in the session by an earlier MFA step. It is null on a first
                // visit.
                JSONObject mfaProps = (JSONObject) request.getSession().getAttribute("MFA_PROPS");
                // The controller is called directly when the request does not come from the login
                // or end-user page, when it has no upper-case OPERATION key, or when a native app
                // continues an MFA flow with SKIP_CHOOSE_RECIPIENT set. Otherwise validateUser
                // starts the flow over with a new session.
                if (!(requestObject.has("isFromLoginPage") || requestObject.has("isFromEndUserPage")) || !requestObject.has("OPERATION") ||
                        (mfaProps != null && mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT") && requestObject.optBoolean("IS_NATIVE_APP"))) {
                    // The lower-case operation parameter seeds PSS_OPERATION only when the session
                    // has none yet. IS_GINA is set only if it is still absent, so values from
                    // earlier steps are not overwritten.
                    if (requestObject.has("operation") && request.getSession().getAttribute("PSS_OPERATION") == null) {
                        request.getSession().setAttribute("PSS_OPERATION", request.getParameter("operation"));
                        if (request.getSession().getAttribute("IS_GINA") == null) {
                            request.getSession().setAttribute("IS_GINA", (request.getParameter("isGina") == null) ? false : request.getParameter("isGina").equalsIgnoreCase("true"));
                        }
                    }
                    PasswordSelfServiceController.doSelfService(request, requestObject, responseObject);
                } else {
                    validateUser(request, response, requestObject, responseObject);
                }
                // On the initial load, the custom header and footer texts are added to the
                // response.
                if(requestObject.optBoolean("init")){
                   getCustomLayoutTexts(request, responseObject);
                }
            }
            // The response is passed through SelfServiceUtil.removeSecureValues on every path that
            // finishes the try block without an exception.
            SelfServiceUtil.removeSecureValues(responseObject);
        } catch (RedirectException e) {
            // RedirectException carries its own redirect target and performs the redirect itself.
            e.doRedirect(request, response);
        } catch (Exception ex) {
            // A REDIRECT_TO_MFA exception, thrown by validateUser for native apps, becomes an
            // internal forward to the MFA servlet. The return prevents a second response body from
            // being written.
            if (ex.getMessage().equalsIgnoreCase("REDIRECT_TO_MFA")) {
                request.setAttribute("init", true);
                request.getRequestDispatcher("/ServletAPI/accounts/mfa").forward(request, response);
                return;
            }else  if(ex instanceof ADSSPException){
                // Only the demo-restriction error code gets a localized message. Any other
                // exception leaves responseObject as it was when the exception was thrown.
                if("DEMO_RESTRICTION".equals(((ADSSPException)ex).getErrorCode())){
                    responseObject.put("eSTATUS_KEY", "adssp.common.exception.demo_mode_failure");
                    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    responseObject.put("eSTATUS", rb.getString("adssp.common.exception.demo_mode_failure"));
                }
            }
        } finally {
            // For native apps SHOW_DOMAIN is sent as the string "true" or "false" instead of a
            // boolean. optBoolean reads either form before the value is converted.
            if(requestObject.optBoolean("IS_NATIVE_APP") && responseObject.has("SHOW_DOMAIN")){
                responseObject.put("SHOW_DOMAIN",String.valueOf(responseObject.optBoolean("SHOW_DOMAIN")));
            }
        }
        com.calvodex.adssp.server.util.CommonUtil.setResponseJSON(request, response, responseObject);
    }
    
    /**
     * Twelve keys, forming header and footer pairs for six pages. Each key is read and returned
     * under CUSTOM_LAYOUT.
     */
    String[] customLayoutTexts=new String[]{"url-reset-header","url-reset-footer","url-unlock-header",
        "url-unlock-footer","url-validateuser-header","url-validateuser-footer",
        "url-resetpassword-header","url-resetpassword-footer","url-unlockaccount-header",
        "url-unlockaccount-footer","url-resetresult-header","url-resetresult-footer"};

    /**
     * Each text is read through ClientUtil into one object, which is attached only after the loop
     * ends. If any read throws, CUSTOM_LAYOUT is left out entirely and the error is only printed.
     */
    public void getCustomLayoutTexts(HttpServletRequest request, JSONObject responseObject) {
        try {
            JSONObject customLayout=new JSONObject();
            for(String layoutName:customLayoutTexts){
                customLayout.put(layoutName, ClientUtil.readCustomLayoutText(layoutName, request));
            }
            responseObject.put("CUSTOM_LAYOUT", customLayout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

     

    /**
     * Sets up the request object.
     * @param request
     * @param requestObject
     *            to store request parameters
     */
    public void parseRequest(HttpServletRequest request, JSONObject requestObject) {
        // Everything is inside one try block, so a failure in any step skips the remaining puts
        // and leaves requestObject partly filled.
        try {
            requestObject.put("IS_NATIVE_APP", MobileUtil.isNativeApp(request));
            requestObject.put("IS_MOBILE", MobileUtil.isMobileForward(request));
            requestObject.put("IS_MOBILE_ACCESS", MobileUtil.isMobileAccess(request));
            requestObject.put("MOBILE_PROVIDER", MobileUtil.getMobileProvider(request));
            requestObject.put("USER_AGENT", request.getHeader("User-Agent"));
            requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
            requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
            // The HttpSession object itself is placed in the JSON. secureLinkAction and
            // validateUser later read or replace it under SESSION.
            requestObject.put("SESSION", request.getSession());
            requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
            requestObject.put("HOST",request.getRemoteHost());
            requestObject.put("REQUEST_URI", request.getRequestURI());
            requestObject.put("APP_VERSION", request.getHeader("App-Version"));
            requestObject.put("IS_NATIVE_ADSQA_SUPPORT",MobileUtil.isADSQASupported(request));
            // SEND_LOGIN_ID is true when MobileUtil.isThisFeatureSupported returns false for the
            // two given ids.
            requestObject.put("SEND_LOGIN_ID", !MobileUtil.isThisFeatureSupported(request, Long.valueOf(161L), Long.valueOf(157L)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler takes care of secure link request
     * @param request
     * @param response

     */
    public void secureLinkAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Opens an emailed or workflow secure link. The token must exist for the operation and
        // pass SendSecureLink.validateLink. The link's stored parameters then choose one of three
        // branches: an MFA transaction, a workflow link, or a standard self-service link. Every
        // failed check invalidates the session and shows the expiry page.
        String token = request.getParameter("Token");
        String operation = request.getParameter("operation");
        AuditAPI auditAPI = AuditAPI.getInstance();
        try {
            JSONObject requestObject = new JSONObject();
            // Set before any branch runs, so that an internal forward made later sees the request
            // as an initial load.
            request.setAttribute("init", true);
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            MFAUtil.parseRequestForMFA(request, requestObject);
            // The User-Agent header is lower-cased before the mobile check.
            String ua = request.getHeader("User-Agent").toLowerCase();
            boolean isMobile = MobileUtil.isUserAgentMobile(ua);
            if (isMobile) {
                requestObject.put("IS_MOBILE", true);
            }
            if (token != null) {
                // A token that is unknown for this operation ends the visit with the expiry page.
                if (!SecureLinkHandler.isTokenExists(token, operation)) {
                    expireSecureLinkSession(request, response, isMobile, operation);
                    return;
                }
                JSONObject params = SecureLinkHandler.getSecureLinkParams(token, operation);
                // The link parameters are stored as JSON text under PARAMS and are parsed again
                // here. The nested PSS_PROPS, MFA_PROPS and MFA_CLIENT_PROPS are handled the same
                // way below.
                JSONObject secureLinkParams = new JSONObject(params.get("PARAMS").toString());

                if (SendSecureLink.validateLink(request, secureLinkParams)) {
                    request.getSession().setAttribute("PSS_OPERATION", operation);

                    // A link tied to an MFA transaction restores that transaction's session from
                    // SessionFactory into the HttpSession and continues the MFA flow.
                    if (secureLinkParams.has("mfa_transaction_id")) {
                        String mfaTransId = secureLinkParams.optString("mfa_transaction_id");
                        JSONObject sessionMFAProps = SessionFactory.getSession(mfaTransId);
                        MFAAPIController.setMFASessionInHttpSession(requestObject, sessionMFAProps);
                        HttpSession session = (HttpSession) requestObject.get("SESSION");
                        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
                        // If the stored MFA session is not found, control reaches the
                        // expireSecureLinkSession call after this block.
                        if (sessionMFAProps != null) {
                            EnrollmentToken enrollmentToken = new EnrollmentToken(sessionMFAProps.optString("ENROLLMENT_TOKEN", null));
                            request.getSession().setAttribute("mfa_transaction_id", mfaTransId);
                            String redirectUrl = "/accounts/authVerify?operation=" + operation; //No I18N
                            if (isMobile) {
                                try {
                                    // On mobile, unsupported authenticators are checked first,
                                    // then the mobile-unsupported methods are removed from the
                                    // enrolled set, and the factor tokens are rebuilt. The user is
                                    // then sent to the mobile MFA page instead of authVerify.
                                    SelfServiceUtil.checkMobileSiteUnsupportedAuths(enrollmentToken, mfaProps.optInt("TOTAL_NO_OF_FACTORS", 1));
                                    Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
                                    List<Long> unsupportedAuths = new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS));
                                    enrolledAuths.removeAll(unsupportedAuths);
                                    mfaProps.put("MANDATORY_AUTHS", enrollmentToken.getMandatoryEnrolledAuths());
                                    mfaProps.put("OPTIONAL_AUTHS", enrollmentToken.getOptionalEnrolledAuths());
                                    MFAController.constructFactorAuthToken(enrollmentToken, mfaProps, requestObject);
                                    redirectUrl = "/m/mMFA?operation=" + "twoFactor";
                                } catch (ADSSPException | RedirectException re) {
                                    String status = "FAILURE";
                                    if ("adssp.login.common.error.partially_enrolled_unsupported_authenticator".equalsIgnoreCase(re.getMessage())) {
                                        status = "UNSUPPORTED_PLATFORM";
                                        auditAPI.addUserAttemptsAuditLog(request.getRemoteAddr(), SelfServiceUtil.getSSPAccessMode(requestObject), mfaProps.optString("DOMAIN_USER_NAME"), mfaProps.optString("DOMAIN_NAME"), "adssp.reports.audit_report.user_attempts.type_vpn_login_text", "adssp.login.common.error.partially_enrolled_unsupported_authenticator", 0, mfaProps.optLong("POLICY_ID"));
                                    }
                                    MFAController.setMFAClientResponse("MFA_STATUS", status, re.getMessage(), requestObject, false);
                                    throw new RedirectException(mfaProps.optString("ERROR_API", null));
                                }
                            }
                            response.sendRedirect(request.getContextPath() + redirectUrl);
                            return;
                        }
                        expireSecureLinkSession(request, response, isMobile, operation);
                    } else if (secureLinkParams.optBoolean("IS_FROM_WORK_FLOW")) {
                        Long policyId = (Long) ((HttpSession) requestObject.get("SESSION")).getAttribute("POLICY_ID");
                        auditAPI.addUserAttemptsAuditLog(request.getRemoteAddr(), SelfServiceUtil.getSSPAccessMode(requestObject), secureLinkParams.optString("DOMAIN_USER_NAME"), secureLinkParams.optString("DOMAIN_NAME"), "adssp.reports.audit_report.user_attempts.type_secure_link", "", 1, policyId);
                        constructPSSFields(request, secureLinkParams);
                    } else {
                        // A standard link carries the complete self-service state, which is
                        // restored into the session from here on.
                        JSONObject pssProps = new JSONObject(secureLinkParams.get("PSS_PROPS").toString());
                        if (isMobile) {
                            // On mobile, IS_FROM_LOGIN_PAGE is removed. A partially enrolled user
                            // is also given the desktop redirect by clearing isMobile.
                            pssProps.remove("IS_FROM_LOGIN_PAGE");
                            if (pssProps.optBoolean("IS_PARTIAL_ENROLLMENT")) {
                                isMobile = false;
                            }
                        }
                        request.getSession().setAttribute("PSS_PROPS", pssProps);
                        if (pssProps.get("LOGIN_ID") != null) {
                            Long loginId = Long.parseLong(pssProps.get("LOGIN_ID").toString());
                            ResourceBundleMgr.getInstance().setLocale(loginId, request, response);
                        }
                        JSONObject mfaProps = new JSONObject(secureLinkParams.get("MFA_PROPS").toString());
                        // The restored MFA properties are marked as coming from an email secure
                        // link with no choice of verification method.
                        mfaProps.put("CHOOSE_VERIFICATION", false);
                        mfaProps.put("IS_EMAIL_SECURE_LINK", true);

                        // One module entry is added for unlock or reset, with its factor count
                        // taken from the policy and defaulting to 1. Any other operation leaves
                        // the array empty.
                        JSONArray enrollmentModules = new JSONArray();
                        if (operation.equalsIgnoreCase("unlock")) {
                            JSONArray mfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(pssProps.getLong("POLICY_ID"), requestObject, true, "RESET_PASSWORD", "PRODUCT", true); // No I18N  
                            int noOfFactors = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), new JSONArray().put("RP_MFA_NO_OF_FACTORS"), "SSPSecurity").optInt("RP_MFA_NO_OF_FACTORS", 1);
                            enrollmentModules.put(new JSONObject().put("MODULE_ID", MFAConstants.MFAAccessModule.RESET_MODULE_ID).put("NO_OF_FACTORS", noOfFactors).put("AUTH_DETAILS", mfaAuthDetails));
                        } else if (operation.equalsIgnoreCase("reset")) {
                            JSONArray mfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(pssProps.getLong("POLICY_ID"), requestObject, true, "UNLOCK_ACCOUNT", "PRODUCT", true); // No I18N
                            int noOfFactors = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), new JSONArray().put("UA_MFA_NO_OF_FACTORS"), "SSPSecurity").optInt("UA_MFA_NO_OF_FACTORS", 1);
                            enrollmentModules.put(new JSONObject().put("MODULE_ID", MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID).put("NO_OF_FACTORS", noOfFactors).put("AUTH_DETAILS", mfaAuthDetails));
                        }
                        requestObject.put("ENROLL_MODULES", enrollmentModules);
                        requestObject.put("UNSUPPORTED_ENROLL_METHODS", java.util.Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MFA_ENROLL_METHODS));
                        requestObject.put("RESPONSE_API", "/ServletAPI/accounts/selfservice");

                        // The user must still belong to the link's policy unless the
                        // EXCLUDE_POLICY_MISMATCH parameter is "true". A mismatch is audited with
                        // status -1, sets a custom error message, and shows the expiry page.
                        String excludePolicyMismatch = ADSSPPersUtil.getSyMParameter("EXCLUDE_POLICY_MISMATCH");
                        Long loginId = mfaProps.getLong("LOGIN_ID");
                        Long policyId = mfaProps.getLong("POLICY_ID");

                        if ((StringUtil.isEmpty(excludePolicyMismatch) || !excludePolicyMismatch.equalsIgnoreCase("true"))
                                && !(PolicyHandler.isUserExistsInPolicy(loginId, policyId))) {
                            logger.log(Level.SEVERE, "Policy Mismatch Detected. Exiting Secure Link Access.");
                            auditAPI.addUserAttemptsAuditLog(request.getRemoteAddr(), SelfServiceUtil.getSSPAccessMode(requestObject), pssProps.optString("DOMAIN_USER_NAME"), pssProps.optString("DOMAIN_NAME"), "adssp.reports.audit_report.user_attempts.type_secure_link", "adssp.reports.secure_link.policy_mismatch", -1, policyId);
                            request.setAttribute("CUSTOM_ERROR_MESSAGE", "adssp.reports.secure_link.policy_mismatch_end_user_info");
                            expireSecureLinkSession(request, response, isMobile, operation);
                            return;
                        }
                        
                        
                        // Reached only after the policy check passes, so the attempt is audited
                        // with status 1.
                        auditAPI.addUserAttemptsAuditLog(request.getRemoteAddr(),SelfServiceUtil.getSSPAccessMode(requestObject), pssProps.optString("DOMAIN_USER_NAME"), pssProps.optString("DOMAIN_NAME"),"adssp.reports.audit_report.user_attempts.type_secure_link","", 1, policyId);
                        
                        // A new enrollment token is built from the link's login and policy ids. It
                        // is stored in the session together with the MFA properties, client
                        // properties and audit state that the link carried.
                        EnrollmentToken enrollmentToken = new EnrollmentToken(mfaProps.getLong("LOGIN_ID"), policyId, requestObject);
                        request.getSession().setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
                        request.getSession().setAttribute("MFA_PROPS", mfaProps);
                        request.getSession().setAttribute("MFA_CLIENT_PROPS", new JSONObject(secureLinkParams.get("MFA_CLIENT_PROPS").toString()));
                        request.getSession().setAttribute("MFA_ACCESS_AUDIT_ID", secureLinkParams.optLong("MFA_ACCESS_AUDIT_ID"));
                        request.getSession().setAttribute("IS_AUDIT_INITIATED", secureLinkParams.optBoolean("IS_AUDIT_INITIATED"));
                        request.getSession().setAttribute("IS_AUDIT_COMPLETED", secureLinkParams.optBoolean("IS_AUDIT_COMPLETED"));
                        JSONObject mfaAuditInitEventData = secureLinkParams.optJSONObject("MFA_INIT_EVENT_DATA");
                        request.getSession().setAttribute("MFA_INIT_EVENT_DATA", mfaAuditInitEventData);
                        String authAuditTable = MFAAudit.getAuthAuditLookupTableName(secureLinkParams.optBoolean("IS_META_TABLE_EXISTS"),secureLinkParams.optLong("LAST_LOOKUP_TABLE_TIME"));
                        // When MFAAudit returns an empty table name, SSPAuthenticatorAudit is used
                        // instead.
                        request.getSession().setAttribute("MFA_ACCESS_AUTH_AUDIT_TABLE",StringUtil.isEmpty(authAuditTable)?"SSPAuthenticatorAudit":authAuditTable);
                        String accessMode = MFAUtil.getAccessMode(requestObject);
                        // If the current access mode differs from the one recorded in the link and
                        // factors are required, the factor tokens are rebuilt from enrolled
                        // authenticators minus those already verified, and on mobile also minus
                        // the mobile-unsupported methods.
                        if (!accessMode.equalsIgnoreCase(mfaProps.optString("ACCESS_MODE")) && mfaProps.optInt("MFA_NO_OF_FACTORS") > 0) {
                            if (requestObject.optBoolean("IS_MOBILE")) {
                                Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
                                List<Long> unsupportedAuths = new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS));
                                enrolledAuths.removeAll(unsupportedAuths);
                            }
                            ArrayList<Long> verifiedAuthList = com.calvodex.adssp.server.util.CommonUtil.jsonArrayToArrayListLong(mfaProps.getJSONArray("VERIFIED_AUTHENTICATORS"));
                            Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
                            enrolledAuths.removeAll(verifiedAuthList);
                            mfaProps.put("MANDATORY_AUTHS", enrollmentToken.getMandatoryEnrolledAuths());
                            mfaProps.put("OPTIONAL_AUTHS", enrollmentToken.getOptionalEnrolledAuths());
                            MFAController.constructFactorAuthToken(enrollmentToken, mfaProps, requestObject);
                            JSONArray authTokenList = mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");
                            mfaProps.put("AUTH_FACTOR_TOKEN", authTokenList);
                        } else {
                            // When the access mode matches, the link's own tokens are kept. Only
                            // the tokens whose authenticator id equals MAIL_VERIFICATION_ID are
                            // dropped.
                            JSONArray authFactorToken = mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");
                            JSONArray newAuthTokenArray = new JSONArray();
                            for (int i = 0; i < authFactorToken.length(); i++) {
                                // Each array entry is token text, which is parsed so its
                                // authenticatorId can be compared as a primitive long.
                                AuthFactorToken authFactorToken1 = new AuthFactorToken(authFactorToken.getString(i));
                                if (authFactorToken1.authenticatorId != MFAConfigurationHandler.MAIL_VERIFICATION_ID.longValue()) {
                                    newAuthTokenArray.put(authFactorToken1);
                                }
                            }
                            mfaProps.put("AUTH_FACTOR_TOKEN", newAuthTokenArray);
                        }
                        if (secureLinkParams.has("MFA_STATUS")) {
                            request.getSession().setAttribute("MFA_STATUS", new JSONObject(secureLinkParams.get("MFA_STATUS").toString()));
                        }
                    }
                    // The redirect operation is "Reset" when the link's OPERATION is reset, and
                    // "UnLock" for any other value. Mobile users go to the mobile self-service
                    // page, others to authVerify.
                    if (isMobile) {
                        response.sendRedirect(request.getContextPath() + "/m/mSelfService?operation=" + ((secureLinkParams.optString("OPERATION", null).equalsIgnoreCase("reset")) ? "Reset" : "UnLock")); //No I18N
                        return;
                    } else {
                        response.sendRedirect(request.getContextPath() + "/accounts/authVerify?operation=" + ((secureLinkParams.optString("OPERATION", null).equalsIgnoreCase("reset")) ? "Reset" : "UnLock")); //No I18N
                        return;
                    } 
                }
                // Reached when SendSecureLink.validateLink rejects the link.
                expireSecureLinkSession(request, response, isMobile, operation);
            } else {
                expireSecureLinkSession(request, response, isMobile, operation);
            }
        } catch (RedirectException e) {
            e.doRedirect(request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expires the secure link session if the link is not exists
     * @param request
     * @param response
     * @param isMobile
     * @param operation
     * @throws Exception
     */
    private void expireSecureLinkSession(HttpServletRequest request, HttpServletResponse response, boolean isMobile, String operation) throws Exception {
        // The session is invalidated, but request attributes such as CUSTOM_ERROR_MESSAGE survive
        // for the expiry page. Callers return right after this call.
        request.getSession().invalidate();
        if (isMobile) {
            request.getRequestDispatcher("/mSessionExpiry.do").forward(request, response);
        } else {
            request.setAttribute("TokenExpire", "true");
            request.setAttribute("Operation", (operation != null) ? operation : "");
            request.getRequestDispatcher("/jsp/accounts/SessionExpire.jsp").forward(request, response);
        }
    }

    /**
     * constructs the pss properties
     * @param request
     * @param secureLinkParams
     * @throws Exception
     */
    private void constructPSSFields(HttpServletRequest request, JSONObject secureLinkParams) throws Exception {
        // The session is captured before getPSSProps runs. getPSSProps is given a response object
        // that is thrown away, and is called only so that PSS_PROPS is placed in the session and
        // can be read back on the next lines.
        HttpSession session = request.getSession();
        JSONObject requestObject = new JSONObject();
        com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
        parseRequest(request, requestObject);
        PasswordSelfServiceController.getPSSProps(requestObject, new JSONObject());
        // If getPSSProps stored nothing, pssProps is null and the put calls below throw, which
        // ends in the catch block of secureLinkAction.
        JSONObject pssProps = (JSONObject) request.getSession().getAttribute("PSS_PROPS");
        String domainName = secureLinkParams.optString("DOMAIN_NAME", null);
        String userName = secureLinkParams.optString("DOMAIN_USER_NAME", null);
        // The workflow link's user, domain and operation are checked through the controller. The
        // flags set afterwards let the flow skip the user-entry and captcha steps.
        PasswordSelfServiceController.validateUser(userName, domainName, secureLinkParams.optString("OPERATION", null), pssProps, requestObject);
        pssProps.put("SECURE_LINK", true);
        pssProps.put("OPERATION", secureLinkParams.optString("OPERATION", null));
        pssProps.put("IS_VALID_USER", true);
        pssProps.put("IS_GINA", false);
        pssProps.put("CAPTCHA_EUL_VERIFIED", true);
        session.setAttribute("PSS_PROPS", pssProps);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests to any other URI get no response from this method.
        if (request.getRequestURI().contains("/secureLink")) {
            secureLinkAction(request, response);
        }
    }

    /**
     *  This method is used to send Secure link from Workflow Flow.
     * @param request
     * @param response
     */
    public void selfServiceApproval(HttpServletRequest request, HttpServletResponse response) {
        // Only reset and unlock are accepted, and any other value gets the text "error". If
        // ACTION_TO_PERFORM is missing, the catch block is reached and nothing is written.
        try {
            JSONObject params = new JSONObject();
            String operation = request.getParameter("ACTION_TO_PERFORM");
            if (operation.equalsIgnoreCase("reset") || operation.equalsIgnoreCase("unlock")) {
                // The domain name is replaced with the DOMAIN_NAME value from DomainHandler's
                // details, not copied from the parameter.
                JSONObject domainDetails = DomainHandler.getDomainDetails(request.getParameter("DOMAIN_NAME"));
                String userDN = request.getParameter("USER_DN");
                params.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", null));
                params.put("DOMAIN_USER_NAME", request.getParameter("USERNAME"));
                params.put("OPERATION", operation);
                params.put("OBJECT_SID", request.getParameter("OBJECT_SID"));
                params.put("OBJECT_GUID", request.getParameter("OBJECT_GUID"));
                // A USER_DN that is missing, empty, or the literal text "null" is looked up
                // through UserUtil.getUserDNFrmAD.
                if (userDN == null || userDN.length() == 0 || userDN.equals("null")) {
                    userDN = UserUtil.getUserDNFrmAD(request.getParameter("DOMAIN_NAME"), request.getParameter("USERNAME"));
                }
                params.put("USER_DN", userDN);
                // This flag makes secureLinkAction take its workflow branch when the link is
                // opened.
                params.put("IS_FROM_WORK_FLOW", true);
                response.setContentType("application/json"); //No I18N
                // The result of SendSecureLink.sendSecureLink is written as the JSON body.
                response.getWriter().println(SendSecureLink.sendSecureLink(params));
            } else {
                response.getWriter().println("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows or records acceptance of the disclaimer. The user is identified from the container
     * principal if there is one, otherwise from the AUTH_STATUS session entry. Without the
     * disclaimer operation and both names, the client is sent to the login page.
     */
    public void processDisclaimerRequest(HttpServletRequest request,HttpServletResponse response){
       try{
           JSONObject responseObject=new JSONObject();
           String disclaimerStatus=request.getParameter("Disclaimer");
           String operation = (String)request.getSession().getAttribute("PSS_OPERATION");
           JSONObject authStatus=(JSONObject) request.getSession().getAttribute("AUTH_STATUS");
           String domainName=null;
           String logonName=null;
           if(request.getUserPrincipal()!=null){
               domainName=AuthUtil.getUserCredential().getDomainName();
               logonName=AuthUtil.getUserCredential().getLoginName();
           }else if(authStatus!=null){
               domainName=authStatus.optString("DOMAIN_NAME");
               logonName=authStatus.optString("LOGIN_NAME");
           }
           // Both names must be known and the session operation must be disclaimer. If the
           // principal branch and the AUTH_STATUS branch were both skipped, the names stay null
           // and the else branch runs.
           if(operation != null && operation.equalsIgnoreCase("disclaimer") && domainName!=null && logonName!=null){
               Long loginId=UserUtil.getLoginId(logonName, domainName);
               // Only the value "update" records acceptance. Any other value, or no value, returns
               // the disclaimer details for display.
               if(disclaimerStatus != null && "update".equalsIgnoreCase(disclaimerStatus)){
                   UserUtil.updateUserDislaimerStatus(loginId, true);
                   responseObject.put("LOAD", "N/A");
                    // An authenticated user continues at the context root. Otherwise the client
                    // submits a form to j_security_check, with each value URL-encoded and +
                    // replaced by %20, so a space is sent as %20.
                    if(request.getUserPrincipal()!=null){
                       responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/");
                    }else{
                       responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/j_security_check");
                       responseObject.put("REDIRECT_TO_QUERY_PARAMS", "j_username=" + URLEncoder.encode(logonName, "UTF-8").replace("+", "%20") + "&j_password=" + URLEncoder.encode(domainName, "UTF-8").replace("+", "%20") + "&domainName=" + URLEncoder.encode(domainName, "UTF-8").replace("+", "%20")+"&AUTHRULE_NAME=RSAAuthenticator");
                       responseObject.put("IS_FORM_SUBMIT", true);
                    }
                    // DISCLAIMER_ACCEPTED is kept in the session for the steps that follow the
                    // login.
                    request.getSession().setAttribute("DISCLAIMER_ACCEPTED", true);
               }else{
                  if(request.getUserPrincipal()!=null){
                       responseObject.put("IS_AUTH_USER", true);                      
                 }
                  SelfServiceUtil.getUserDisclaimerDetails(responseObject);
              }
              Long policyId=(Long)request.getSession().getAttribute("POLICY_ID");
              // colValues is read only when a policy id exists. Because the || in the next
              // condition stops at policyId==null, colValues is never read while it is null.
              JSONObject colValues=policyId!=null?MFAUtil.getRequiredPCValues( policyId, new org.json.JSONArray(new Object[]{"SHOW_DOMAIN_INFO"}), "SSPSecurity"):null;
              // The domain display name is added when there is no policy, or when the policy's
              // SHOW_DOMAIN_INFO value is "1".
              if(policyId==null||colValues.optString("SHOW_DOMAIN_INFO").equals("1")){
                  String domainDisplayName=DomainHandler.getDomainData("DOMAIN_NAME", domainName,"DOMAIN_DISPLAY_NAME");

                 responseObject.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
              }
              // The check above guarantees operation is non-null here.
              responseObject.put("OPERATION", operation.toLowerCase());
              responseObject.put("DISCLAIMER_POST_URL", "/ServletAPI/accounts/disclaimer");
              JSONObject welcomeNameJson = PersonalizeHandler.getUserDisplayName(loginId);
              responseObject.put("WELCOME_NAME", welcomeNameJson.optString("WELCOME_NAME"));
          }else{
              responseObject.put("LOAD", "N/A");
              responseObject.put("REPLACE_LOCATION", request.getContextPath()+"/showLogin.cc?action=authenticationRequired");
          }
          // Mobile requests that need navigation get the response as a request attribute on a
          // forwarded JSP. Every other case gets the JSON written directly.
          if(responseObject.has("REPLACE_LOCATION") && MobileUtil.isMobileForward(request)){
               request.setAttribute("RESPONSE", responseObject);
               request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/CommonLoginForm.jsp").forward(request, response);
           }else{
                CommonUtil.setResponseJSON(response, responseObject.toString());
           }
       }catch(Exception e){
            e.printStackTrace(); 
       }
    }
}

/*
 * Drives employee directory search for the web client. execute checks the module license and
 * per-user access, and decides whether an unauthenticated caller must be redirected. It then runs
 * the search through a DirectorySearchListener kept in the session under
 * "DirectorySearchListener". A "search" action replaces and starts that listener, and a later
 * "showResult" reads its rows, so a showResult with no listener is sent to the login page.
 * showResult enters execute with a forced action, stopDirSearch shuts the listener down, and
 * processUnAuth routes the unauthenticated URLs.
 */
package com.calvodex.adssp.client.directorysearch;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchConstants;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.directorysearch.DirectorySearchListener;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DirectorySearchServlet implements DirectorySearchConstants{

    private static Logger logger = Logger.getLogger(DirectorySearchServlet.class.getName());
    private static volatile DirectorySearchServlet instance = null;

    /**
     * Private constructor, so callers obtain the shared instance through getInstance.
     */
    private DirectorySearchServlet() {
    }

    public static DirectorySearchServlet getInstance() {
        if (instance == null) {
            synchronized (DirectorySearchServlet.class) {
                if (instance == null) {
                    instance = new DirectorySearchServlet();
                }
            }
        }
        return instance;
    }
    
    public void showResult(HttpServletRequest request, HttpServletResponse response) {
        // execute lets this request attribute override the action in FILTER_PARAMS.
        request.setAttribute("SEARCH_ACTION", "showResult");
        this.execute(request, response);
    }

    public void execute(HttpServletRequest request, HttpServletResponse response) {
        // Stays "ResultUnAuth" unless the request JSON carries ADMP_SESSION_LOGIN_ID.
        String forwardPage = "ResultUnAuth";
        Long spId = 1L;
        JSONObject responseObject = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            boolean isModLicensed = LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate");
            // Records the error key, then throws, so the catch writes a response holding only
            // ERROR.
            if (!isModLicensed) {
                responseObject.put("ERROR", "LICENSE_ISSUE");
                throw new Exception("LICENSE_ISSUE");
            }            
            DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
            // The per-user checks run only when the session has a login id.
            if (loginId != null && (!dirSearchInstance.isDirSearchEnabled(request, loginId) || !LicenseUtil.isUserLicensedForSSPR(loginId))) {
                responseObject.put("ERROR", "INVALID_ACCESS");
                throw new Exception("INVALID_ACCESS");
            }
            String requestParams = request.getParameter("REQUEST_PARAMS");
            // Without REQUEST_PARAMS, the response is an empty object.
            if (requestParams != null) {
                JSONObject requestParamJSON = new JSONObject(requestParams);
                JSONObject filterParams = requestParamJSON.optJSONObject("FILTER_PARAMS");
                CommonUtil.setSessionInfo(request,requestParamJSON);
                if (requestParamJSON.has("ADMP_SESSION_LOGIN_ID")) {
                    ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
                    // Holders of the "SelfService Portal" role get "ResultDU" and all other
                    // logged-in callers get "ResultAU".
                    forwardPage = adsspRoles.contains("SelfService Portal") ? "ResultDU" : "ResultAU";
                }
                if ("ResultUnAuth".equals(forwardPage)) {
                    String isUnAuthDSEnabled = DirectorySearchHandler.getInstance().getReqValues("SHOW_ON_LOGIN_PAGE", spId);
                    String isUnAuth = request.getParameter("IS_UNAUTH");
                    // For an unauthenticated caller with IS_UNAUTH "false", the client is told
                    // where to go: SHOW_ON_LOGIN_PAGE "0" gives "/showLogin.cc", and any other
                    // value gives "/unAuth/EmployeeSearch". The filters are returned so the client
                    // can replay them.
                    if ("false".equals(isUnAuth)) {
                        String fwdToUrl = "0".equals(isUnAuthDSEnabled) ? "/showLogin.cc" : "/unAuth/EmployeeSearch";
                        responseObject.put("FORWARD_TO_URL", fwdToUrl);
                        responseObject.put("FILTER_PARAMS", filterParams);
                        responseObject.put("FORWARD_TO_UNAUTH", true);
                        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                        return;
                    }
                }
                responseObject.put("FORWARD_TO_UNAUTH", false);
                String action = filterParams.optString("action", null);
                String searchAction = (String) request.getAttribute("SEARCH_ACTION");
                if(searchAction != null){
                    action = searchAction;
                }
                DirectorySearchListener listener = (DirectorySearchListener) session.getAttribute("DirectorySearchListener");
                // Results cannot be shown without a search in this session, so the caller is sent
                // to login.
                if (listener == null && action.equalsIgnoreCase("showResult")) {
                    String fwdToUrl = "/showLogin.cc";
                    responseObject.put("FORWARD_TO_URL", fwdToUrl);
                    responseObject.put("FORWARD_TO_UNAUTH", true);
                    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                    return;
                }
                // A new search, or a first request with no listener, gets a fresh listener. The
                // old queue is shut down first, and the filters are saved so later showResult
                // calls can reuse them.
                if (listener == null || action.equalsIgnoreCase("search")) {
                    if (listener != null) {
                        listener.shutDownQueue();
                    }
                    listener = new DirectorySearchListener();
                    listener.init(request);
                    session.setAttribute("DirectorySearchListener", listener);
                    session.setAttribute("FILTER_PARAMS", filterParams);
                }
                if (action.equalsIgnoreCase("showResult")) {
		    JSONObject filterParamsInSession = (JSONObject) session.getAttribute("FILTER_PARAMS");
		    // Keeps the session filters in step with the object the client is now filtering on.
		    if (filterParamsInSession != null && filterParams.has("FILTERED_OBJECT")) {
			filterParamsInSession.put("FILTERED_OBJECT", filterParams.optString("FILTERED_OBJECT", null));
		    }
                    // Rows are added only when the listener reports data for this request. The
                    // session copy of the filters then becomes the returned FILTER_PARAMS.
                    if (listener.isDataFetched(requestParamJSON)) {
                        requestParamJSON.put("IS_COMPLETELY_FETCHED", listener.isDataCompletelyFetched());
                        listener.setReportRows(requestParamJSON);
                        requestParamJSON.put("IS_PHOTO_ENABLED", DirectorySearchHandler.getInstance().isPhotoEnabled(spId));
			filterParams = filterParamsInSession != null ? filterParamsInSession : filterParams;
                    }
		}
		else if (action.equalsIgnoreCase("search")) {
			listener.start(requestParamJSON);
		}
                requestParamJSON.put("FILTER_PARAMS", filterParams);
                // Returns the active listener's generation id. stopDirSearch uses the same id to
                // delete that search's result audit.
                String genId = String.valueOf(listener.getGenerationId());
                requestParamJSON.put("GENERATION_ID", genId);	       
                // Strips session keys so they are not echoed back to the client.
                requestParamJSON.remove("ADMP_SESSION_LOGIN_ID");
                requestParamJSON.remove("SESSION");
                // Copies through text, so the response is a separate object from requestParamJSON.
                responseObject = new JSONObject(requestParamJSON.toString());
            }
        } catch (Exception e) {
             // The response still goes out below with whatever was built, for example
             // {"ERROR":"INVALID_ACCESS"}.
             e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

        
    /**
     * A logged-in technician is redirected to /authorization.do. Other logged-in users go to the
     * web client's hash route: "organization-chart" by default, or the bare route for
     * /unAuth/EmployeeSearch, followed by the URL-encoded FILTER_PARAMS. For example, {"a":1}
     * becomes #/%7B%22a%22%3A1%7D. Requests with no principal are forwarded to the self-service
     * page.
     */
    public void processUnAuth(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String requestURI = request.getRequestURI();
        if (request.getUserPrincipal() != null) {
            if (ADSSPRoleHandler.isTechnician(AuthUtil.getUserCredential().getLoginId())) {
                response.sendRedirect(request.getContextPath() + "/authorization.do");
            } else {
                String routeToBeTraversed = "organization-chart";
                if (requestURI.endsWith("/unAuth/EmployeeSearch")) {
                    routeToBeTraversed = "";
                }
                String filterParams = "";
                if (request.getParameter("FILTER_PARAMS") != null) {
                    filterParams = URLEncoder.encode(request.getParameter("FILTER_PARAMS"));
                }
                response.sendRedirect(request.getContextPath() + "/webclient/index.html#/" + routeToBeTraversed + filterParams);
            }
        } else {
            request.getRequestDispatcher("/selfservice/index.html").forward(request, response);
        }
    }

    /**
     * Deletes the search's result audit and stops its queue. The listener stays in the session,
     * and no response body is written.
     */
    public void stopDirSearch(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            HttpSession session = request.getSession();
            DirectorySearchListener listener = (DirectorySearchListener) session.getAttribute("DirectorySearchListener");
            if (listener != null) {
                logger.log(Level.INFO, "Searching Directory is stopped for generation id  " + listener.getGenerationId());
                DirectorySearchHandler.deleteSearchResultAudit(listener.getGenerationId());
                listener.shutDownQueue();
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}

/*
 * Authorizes API requests by one of two routes chosen from the URI. UI calls cover everything
 * outside /RestAPI/ plus everything under /RestAPI/WC, and are checked against the user's role by
 * API id. REST calls are checked only for dashboard, URI-response and device management endpoints.
 * Denial is signalled by throwing an Exception whose message is an ELAAPIErrorHandler code, never
 * by returning false.
 */
package com.adventnet.sa.webclient.api;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.ELARoleAdapter;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ELAAPIAuthorization implements RestAPIAuthorization {

    private Logger logger = Logger.getLogger("ELAAPIAuthorization");
    /**
     * Holds the API ids that skip the role check, filled once from the ADSActionVsAPI rows of the
     * common actions data.
     */
    private static final Set<Long> EXCLUDED_APIS = new HashSet<>();

    static {
        try {
            DataObject dataObject = RoleInfoUtil.getCommonActionsDo();
            Iterator<?> rows = dataObject.getRows("ADSActionVsAPI");
            rows.forEachRemaining(itr -> EXCLUDED_APIS.add((Long) ((Row) itr).get("API_ID")));
         } catch (Exception e) {
            // If loading fails, the set stays empty and every UI API is then checked against
            // roles.
            Logger.getLogger(ELARoleAdapter.class.getName()).log(Level.INFO, "Unable to get Excluded APIs", e);
        }
    }

    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        boolean isValidReq = true;
        String requestAPI = request.getRequestURI();
        // For example, context path /ela and URI /ela/RestAPI/WC/list give /RestAPI/WC/list, which
        // is handled as a UI request.
        requestAPI = requestAPI.replaceFirst(request.getContextPath(), "");

        boolean isRESTfulRequest = requestAPI.startsWith("/RestAPI/");
        if(requestAPI.startsWith("/RestAPI/WC")) {
            isRESTfulRequest = false;
        }

        if(!isRESTfulRequest) {
            // Request is made from UI (so restrict authorization using roles)
            return isUIRequestAuthorized(request);
        }
        String operation = request.getParameter("operation");
        logger.log(Level.INFO,"requestAPI "+requestAPI);
        Boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
        logger.log(Level.INFO,"isResource="+isResource);
        // Only three cases get REST checks: GetDashboard when the setup is not distributed,
        // GetURIResponse unless isResource is true, and log360DeviceManagement. Any other REST URI
        // returns true.
        if((requestAPI.contains("GetDashboard") && !ServerDetailsBean.getInstance().isDistributedSetup())
                || (requestAPI.contains("GetURIResponse") && !isResource)
                || (requestAPI.contains("log360DeviceManagement"))){
            Long userId = Log360APIAuthorization.getUserId(request);
            if(requestAPI.contains("GetDashboard") && !ServerDetailsBean.getInstance().isDistributedSetup()){
                if(!DashboardUtils.hasDashboardViewAccess(userId)){
                    throw new Exception(ELAAPIErrorHandler.USER_NOT_AUTH);
                }
            }else if(requestAPI.contains("GetURIResponse")){
                UserAccessResource accessResource = UserAccessResource.getUserAccessResource(userId);
                if(operation!=null){
                    // A null operation passes unchecked. getReportsList needs report view access
                    // and then VIEW_COMPLIANCE_REPORTS, getComplianceData needs
                    // VIEW_COMPLIANCE_REPORTS alone, and any other operation is allowed at once.
                    switch(operation){
                        case "getReportsList":
                            if (!ELAReportsUtil.hasReportViewAccess(accessResource)) {
                                throw new Exception(ELAAPIErrorHandler.USER_NOT_AUTH);
                            }
                            break;
                        case "getComplianceData":
                            break;
                        default:
                            return isValidReq;
                    }
                    if (!accessResource.isValidAction("VIEW_COMPLIANCE_REPORTS")) {
                        throw new Exception(ELAAPIErrorHandler.USER_NOT_AUTH);
                    }
                }
            }else if(requestAPI.contains("log360DeviceManagement")){
                UserAccessResource accessResource = UserAccessResource.getUserAccessResource(userId);
                if (!accessResource.isValidAction("WINDOWS_DEVICES")) {
                    throw new Exception(ELAAPIErrorHandler.USER_NOT_AUTH);
                }
            }
        }
        return isValidReq;
    }

    private boolean isUIRequestAuthorized(HttpServletRequest request) throws Exception {
        //Authoring functionality through Roles
        try {
            // On a distributed server, a session that carries adminServerAccessMap is allowed
            // without a role check.
            if(ServerDetailsBean.getInstance().isDistributedServer() ) {
                Object adminServerIDObj = request.getSession().getAttribute("adminServerAccessMap");
                if( adminServerIDObj != null ) {
                    return true;
                }
            }
            // API_ID must already be on the request as a Long. An id found in EXCLUDED_APIS skips
            // the role lookup.
            Long apiId = (Long) request.getAttribute("API_ID");
            if(!EXCLUDED_APIS.contains(apiId)) {
                UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(UserHandler.getUserId());
                if (!userAccessResource.isAPIAccessible(apiId)) {
                    throw new Exception(ELAAPIErrorHandler.ACCESS_DENIED);
                }
            }
        }catch (BaseStatusCode ex){
            throw new Exception(ELAAPIErrorHandler.ACCESS_DENIED);
        }
        return true;
    }

    @Override
    public void cleanupTask(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

    }
}

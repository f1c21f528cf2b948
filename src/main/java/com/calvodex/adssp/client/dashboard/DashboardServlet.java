/*
 * Serves the admin dashboard's AJAX calls, and each public method writes its own response through
 * the framework CommonUtil. initDashboard builds the first payload: the domain list, a validated
 * selected domain, layout container data and widget data. Later calls reload containers or save
 * embed dashboard and widget settings. Before they act, these calls check the caller's access to
 * the domain. The pseudo-domain "localusers.domain" is gated by the role list in the session
 * attribute "ROLES", and real domains are gated by isAuthorizedDomain.
 */
package com.calvodex.adssp.client.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.dashboard.DashboardHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardServlet {

    private static final Logger LOGGER = Logger.getLogger(DashboardServlet.class.getName());
    private static volatile DashboardServlet instance = null;

    /**
     * Double-checked lazy creation. The field is volatile so that a thread seeing a non-null
     * instance also sees it fully constructed.
     */
    public static DashboardServlet getInstance() {
        if (instance == null) {
            synchronized (DashboardServlet.class) {
                if (instance == null) {
                    instance = new DashboardServlet();
                }
            }
        }
        return instance;
    }

    public void initDashboard(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        try {
            JSONArray domainList = DomainHandler.getDomainListObject();
            // The session's "ROLES" list decides whether local-user accounts are exposed. The flag
            // is reused below to validate SELECTED_DOMAIN.
            Boolean isLocalUserPermitted = ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList)request.getSession().getAttribute("ROLES"));
            // Adds the local-users pseudo-domain with the same keys as the real entries, so the
            // client's domain picker can treat it like any other domain.
            if(isLocalUserPermitted){
    		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                JSONObject domainProp = new JSONObject();
                domainProp.put("CLIENT_VALUE", rb.getString("adssp.common.text.adssp.local_user_authentication"));
                domainProp.put("SERVER_VALUE", "localusers.domain");
                domainProp.put("DOMAIN_NAME", "localusers.domain");
                domainProp.put("IS_DEFAULT_DOMAIN", "false");
                domainProp.put("DEFAULT_NAMING_CONTEXT", "localusers.domain");
                domainList.put(domainProp);
            }
            responseObject.put("DOMAIN_LIST", domainList);
            responseObject.put("IS_RHS_HIDDEN", false);
            String selectedDomain = request.getParameter("SELECTED_DOMAIN");
            // A requested domain survives only if it is the local-users domain and the caller
            // holds that permission, or if it is in the login's allowed list. For example,
            // SELECTED_DOMAIN=localusers.domain without the permission is cleared to "" and then
            // replaced by the default domain below.
            if(selectedDomain != null && !selectedDomain.isEmpty()){
                ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId());
                Boolean isLocalUserDomain = ("localusers.domain").equalsIgnoreCase(selectedDomain);        
                if((isLocalUserDomain && !isLocalUserPermitted) || (!isLocalUserDomain && !allowedDomainList.contains(selectedDomain))){
                    selectedDomain = "";
                }
            }
            // Covers both an absent parameter and one rejected by the check above.
            if (selectedDomain == null || selectedDomain.isEmpty()) {
                selectedDomain = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
            }
            Long loginId = UserUtil.getLoginId(request);
            Long userId = UserUtil.getUserId(loginId);
            // Default layout settings, with the user id and the resolved domain spliced into the
            // JSON text.
            JSONObject defaultLoading = new JSONObject("{\"tabId\":1,\"ENABLE_MANAGE_DASHBOARD\":true,\"trackRequest\":true,\"ENABLE_EMBED_WIDGET\":true,\"locale\":\"en_US\",\"userId\":" + userId + ",\"layoutName\":\"ads.home.layout.name.default_layout\",\"ENABLE_MANAGE_RHS\":true,\"isEmber\":true,\"DISABLE_RHS\":true,\"domainName\":\"" + selectedDomain + "\",\"ENABLE_EMBED_DASHBOARD\":true,\"LAYOUT_ID\":1}");
            Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
            // Replaces the "en_US" default only when a client locale is resolved.
            if (locale != null) {
                defaultLoading.put("locale", locale);
            }
            // Passes false here, whereas loadAllDashboardContainers passes true for the same
            // handler call.
            JSONObject containerData = DashboardHandler.getContainerData(request, defaultLoading, false);
            containerData.put("SELECTED_DOMAIN", selectedDomain);
            responseObject.put("CONTAINERS_DATA", containerData);
            responseObject.put("USER_ID",userId);
            JSONObject dashboardWidgetData = DashboardHandler.getDashboardWidgetData(loginId, selectedDomain);
            responseObject.put("DASHBOARD_WIDGET_DATA", dashboardWidgetData);
            // length() counts the top-level keys of the widget data object.
            responseObject.put("DASHBOARD_WIDGET_DATA_COUNT", dashboardWidgetData.length());
            CommonUtil.setResponseJSON(response, responseObject.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in initDashboard ::" + e.getMessage(), e);
        }
    }

    public void loadAllDashboardContainers(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Expects the "params" parameter as JSON text carrying the layout settings, including
            // domainName.
            JSONObject defaultLoading = new JSONObject(request.getParameter("params"));
            String domainName = defaultLoading.optString("domainName");
            // The local-users domain is authorized by session roles, since it is not a real
            // domain. Every other name goes through isAuthorizedDomain.
            if (("localusers.domain").equalsIgnoreCase(domainName)) {
                if (!ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList) request.getSession().getAttribute("ROLES"))) {
                    throw new ADSSPException("adssp.common.error.not_authorized.title");
                }
            } else {
                isAuthorizedDomain(domainName);
            }
            JSONObject containerData = DashboardHandler.getContainerData(request, defaultLoading, true);
            CommonUtil.setResponseText(response, containerData.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in loadAllDashboardContainers ::" + e.getMessage(), e);
        }
    }
    
    public void loadDashboardContainer(HttpServletRequest request, HttpServletResponse response){
        try{
           // The handler reads the request and writes the response itself.
           DashboardHandler.loadDashboardComponent(request, response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in loadDashboardContainer ::" + e.getMessage(), e);
        }
   }

    public void updateEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        ResourceBundleMgr resourceBundleMgr = ResourceBundleMgr.getInstance();
        try {
            Layout layout = new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = "";
            // An existing embed record, found by UNIQUE_ID, fixes the domain from its stored
            // DOMAIN_NAME and takes precedence over a domainName parameter. With neither present,
            // the domain stays "".
            if(params.has("UNIQUE_ID")){
                JSONObject result = Layout.getEmbedDashboardDetails(params.optLong("UNIQUE_ID"));
                domainName = result.optString("DOMAIN_NAME");
            }
            else if(params.has("domainName")){
                domainName = params.optString("domainName");
            }
            isAuthorizedDomain(domainName);
            // The stored locale is the one resolved from client locale id 1L, not from this
            // request.
            params.put("locale", resourceBundleMgr.getLocale(resourceBundleMgr.getClientLocaleId(1L)).toString());
            responseObject = Layout.updateEmbedDashboardDetails(params);
            responseObject.put("ACCESS_URL", AccessURLHandler.getAccessURL());
        } catch (ADSSPException e) {
            responseObject.put("eSTATUS", StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage());
            LOGGER.log(Level.SEVERE, ":: Exception in updateEmbedDashboardDetails ::" + e.getMessage(), e);
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in updateEmbedDashboardDetails ::" + e.getMessage(), e);
        }
        // Runs on every path. After a non-ADSSP failure the client gets an empty object, or
        // whatever result was already assigned.
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Follows the same flow as updateEmbedDashboardDetails, but looks up and updates embed widget
     * records instead.
     */
    public void updateEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        ResourceBundleMgr resourceBundleMgr = ResourceBundleMgr.getInstance();
        try {
            Layout layout = new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = "";
            if(params.has("UNIQUE_ID")){
                 JSONObject result = Layout.getEmbedWidgetDetails(params.optLong("UNIQUE_ID"));
                 domainName = result.optString("DOMAIN_NAME");
            }
            else if(params.has("domainName")){
                domainName = params.optString("domainName");
            }
            isAuthorizedDomain(domainName);
            params.put("locale", resourceBundleMgr.getLocale(resourceBundleMgr.getClientLocaleId(1L)).toString());
            responseObject = Layout.updateEmbedWidgetDetails(params);
            responseObject.put("ACCESS_URL", AccessURLHandler.getAccessURL());
        } catch (ADSSPException e) {
            responseObject.put("eSTATUS", StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage());
            LOGGER.log(Level.SEVERE, ":: Exception in updateEmbedWidgetDetails ::" + e.getMessage(), e);
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in updateEmbedWidgetDetails ::" + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }
    
    public void forceAdminPopup(HttpServletRequest request,HttpServletResponse response){
        JSONObject requestObject = new JSONObject();
	JSONObject responseObject = new JSONObject();
        try{
            // The server-side CommonUtil copies the request's parameters into requestObject for
            // the handler.
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            responseObject = DashboardHandler.forceAdminAction(requestObject);
	}catch(Exception e){
            LOGGER.log(Level.SEVERE, ":: Exception in forceAdminPopup ::" + e.getMessage(), e);
	}
        // Written even after a failure, in which case the client receives the empty object.
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }
    
    /**
     * Throws ADSSPException without a throws clause, so it is unchecked and callers' catch blocks
     * decide the response. A null or empty name returns without any check.
     */
    public void isAuthorizedDomain(String domainName) {
        if(!StringUtil.isEmpty(domainName) && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)){
            throw new ADSSPException("adssp.common.error.not_authorized.title");
        }
    }    
}

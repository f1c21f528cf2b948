/*
 * Decides whether a REST request may proceed, returning true or throwing an Exception whose
 * message is a numeric error code string. isAuthorized normalises the URI and maps the caller's
 * domain to its stored flat name. It then picks one branch by substring or prefix of that URI, and
 * requests matching no branch are allowed unchecked. Most branches call isUserAuthorized, which
 * resolves the user and rejects disabled accounts and unknown requested domains; some add role
 * checks from technician details or from the role ids held by the REST API handler.
 */
package com.calvodex.fap.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.framework.component.source.DspDomainManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FAPAPIAuthorization implements RestAPIAuthorization{
    private Logger logger = Logger.getLogger("ADSLogger");
    public FAPAPIAuthorization() {
    }

    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {

        String requestAPI = SecurityUtil.getNormalizedURI(request.getRequestURI());
        String userName = request.getParameter("userName");
        String domainName= request.getParameter("domainName");
        String isProductUser = request.getParameter("isProductUser");
        // Product users are checked against the built-in authentication domain; for others the
        // given name is replaced by its stored flat name when the lookup finds one, and kept as
        // sent when it returns null.
        if ("true".equalsIgnoreCase(isProductUser)) {
            domainName = ADSAuthenticator.ADS_AUTHENTICATION;
        } else {
            String dbDomainName = DspDomainManager.getInstance().getDomainFlatName(domainName);
            if (dbDomainName != null) {
                domainName = dbDomainName;
            }
        }
        logger.log(Level.INFO, "Inside FAPAPIAuthorization - isAuthorized method");
        logger.log(Level.INFO, "requestAPI " + requestAPI);
        logger.log(Level.INFO, "userName " + userName);
        logger.log(Level.INFO, "domainName " + domainName);
        if(requestAPI.contains("GetDashboard")){
            if(request.getParameter("params")==null){
                throw new Exception("00000009");
            }
            JSONObject params = new JSONObject(request.getParameter("params"));
            // A dashboard request with no domain in params is checked against Workgroup Servers,
            // which isUserAuthorized accepts even without a stored flat name.
            String requestedDomain = params.has("domainName") ? params.get("domainName").toString() : "Workgroup Servers";

            // The riskAssetment layout only needs a resolvable user id, stored as the userId
            // attribute; failure gives 00000004, and the status and domain checks are skipped.
            if(params.has("layoutCategory") && params.get("layoutCategory").toString().equals("riskAssetment")){
                try{
                    Long userId = AuthUtil.getUserId(userName, domainName);
                    request.setAttribute("userId",userId);
                }catch(Exception ex){
                    ex.printStackTrace();
                    throw new Exception("00000004");
                }
            } else {
                isUserAuthorized(userName.trim(),domainName.trim(), requestedDomain.trim());
            }
            // The risk assessment dashboard also requires the Admin role: the query matches this
            // user id together with that role name, and no matching row gives 00001003.
            if(params.has("RISK_ASSESSMENT_DASHBOARD") && params.getBoolean("RISK_ASSESSMENT_DASHBOARD")) {
                Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), AuthUtil.getUserId(userName.trim(),domainName.trim()), 0);
                crit = crit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Admin", 0));
                DataObject dbObj = TechnicianHandler.getUsersDO(crit);
                if(dbObj.isEmpty()){
                    throw new Exception("00001003");
                }
            }
        }else if(requestAPI.contains("GetURIResponse")){
            // Boolean.parseBoolean turns a missing or non-true isResource into false, so such
            // requests enter the check below through the !isResource term.
            Boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
            String url= request.getParameter("url");
            String operation = request.getParameter("operation");
            // By operator precedence this reads as three alternatives: url is index.html or
            // /log360Report.do, or the request is not a resource, or the operation is a compliance
            // fetch or export; resource requests matching none pass unchecked.
            if(url != null && (url.equalsIgnoreCase("index.html") || url.equalsIgnoreCase("/log360Report.do")) || !isResource || (operation != null && (operation.equalsIgnoreCase("getComplianceData") || operation.equalsIgnoreCase("exportComplianceData")))) {
                logger.log(Level.INFO, "URL "+url);
                logger.log(Level.INFO, "ISREsource "+isResource);
                // Only the compliance fetch gets the full user check; other matching requests just
                // need the user id, stored for later handlers.
                if ("getComplianceData".equalsIgnoreCase(operation)) {
                    isUserAuthorized(userName.trim(), domainName.trim(), null);
                }else{
                    try {
                        if(!domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION)){
                            domainName = DspDomainManager.getInstance().getDomainFlatName(domainName);
                        }
                        Long userId = AuthUtil.getUserId(userName, domainName);
                        request.setAttribute("userId", userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new Exception("00000004");
                    }
                }
            }
        }else if(requestAPI.contains("SSLAction") || requestAPI.contains("CentralisedTechnician")){
            isUserAuthorized(userName,domainName,null);
            HashMap userDetails = TechnicianHandler.getUserDetails(CommonUtil.getUserId(userName, domainName));
            // Users with no technician details count as operators and are refused like them.
            String roleName = "fap.admin.technician.role.operator";
            if(userDetails != null && userDetails.size()>0) {
                roleName = (String) userDetails.get("ROLE");
            }
            if(roleName.equals("fap.admin.technician.role.operator")) { //operator role is not allowed for these actions
                throw new Exception("00000008");
            }
        }else if(requestAPI.startsWith("/RestAPI/WC/") && !requestAPI.equals("/RestAPI/WC/OAuthSetting")){
            if (!(DSPADSRestAPIHandler.getInstance().hasApi(requestAPI))) {
                throw new NoSuchElementException("ADS API not Added in ads-api-action configuration requestedAPI: " + requestAPI);
            }
            Long roleId = (Long) request.getSession().getAttribute("FAP_SESSION_ROLE_ID");
            String methodCall = request.getParameter("mTCall");
            Long apiAllowedRoleId = DSPADSRestAPIHandler.getInstance().getRoleId(requestAPI,methodCall);
            if (apiAllowedRoleId == null) {
                throw new NoSuchElementException("ADS api - "+ requestAPI +" doesn't have method call: "+methodCall);
            }
            // Lower role ids carry more access: with an allowed id of 2, session ids 0 to 2 pass
            // and 3 is refused; a missing or negative session id is refused too.
            if (roleId == null || roleId <= -1 || roleId > apiAllowedRoleId) {
                throw new Exception("00000008");
            }
        }
        return true;
    }

    @Override
    public void cleanupTask(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
    }

    /**
     * Returns true or throws, so the result carries nothing beyond not throwing. Checks in order:
     * resolve the user (00000004 on failure), reject a DISABLED status (00000013), then reject a
     * requested domain with no stored flat name unless it is Workgroup Servers (00000010). A null
     * requestedDomain skips the last check.
     */
    private boolean isUserAuthorized(String userName, String domainName, String requestedDomain) throws Exception{
        boolean isUserAuthorized = true;
        String dbDomainName = DspDomainManager.getInstance().getDomainFlatName(requestedDomain);
        if (dbDomainName != null) {
            requestedDomain = dbDomainName;
        }
        if(!domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION)){
            domainName = DspDomainManager.getInstance().getDomainFlatName(domainName);
        }
        Long userId ;
        try {
            userId = AuthUtil.getUserId(userName, domainName);
        } catch (Exception ex ){
            throw new Exception("00000004");
        }
        Row userStatusRow = DBUtil.getFirstRow("AaaUserStatus",new Criteria(Column.getColumn("AaaUserStatus","USER_ID"),userId,0));
        if(userStatusRow.get("STATUS").toString().equals("DISABLED")){
            throw new Exception("00000013");
        }

        // dbDomainName still holds the raw lookup result, so this tests whether the requested
        // domain was found, not the possibly replaced requestedDomain.
        if(requestedDomain != null && dbDomainName == null && !requestedDomain.equalsIgnoreCase("Workgroup Servers")){
            throw new Exception("00000010");
        }

        return isUserAuthorized;
    }


}

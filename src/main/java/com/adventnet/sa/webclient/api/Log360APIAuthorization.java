/*
 * Checks whether a REST call may go ahead by finding the calling user's login account from request
 * parameters, then asking that user's delegation object whether the API matched from the request
 * URI is accessible. getUserId settles the domain first: a product user always gets the
 * application domain, and any other domain must be known to domain sync, whose flat name then
 * replaces it. The account it loads is kept in a static field that every call overwrites. That
 * account must pass isValidAccount before its user id is read. cleanupTask does nothing.
 */
package com.adventnet.sa.webclient.api;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Log360APIAuthorization implements RestAPIAuthorization{

    private static Logger logger = Logger.getLogger("Log360APIAuthorization");

    /**
     * Overwritten by each getUserId call before isValidAccount and the USER_ID read use it.
     */
    private static DataObject accountDO;
    /**
     * Service name passed with user and domain to the account lookup.
     */
    private static String serviceName = "System";

    public static Long getUserId(HttpServletRequest request) throws Exception {
        String userName = request.getParameter("userName");

        String domainName = request.getParameter("domainName");

        String isProductUser = request.getParameter("isProductUser");

        Long userId = null;

        // Matches "true" in any letter case; the supplied domainName is then ignored and the
        // domain lookup below is skipped.
        if("true".equalsIgnoreCase(isProductUser)) {
            domainName = CommonUtil.getApplicationDomainName();
        }

        String url = request.getParameter("url");

        // Any other domain, including a null one since equalsIgnoreCase(null) is false, must have
        // domain-sync details or the call fails.
        if(!CommonUtil.getApplicationDomainName().equalsIgnoreCase(domainName)) {
            Properties domainProp = DomainSyncHandler.getDomainDetails(domainName);

            if(domainProp == null || domainProp.isEmpty()) {
                logger.log(Level.INFO, "Domain authentication failed");
                throw new Exception("00000004");
            }

            domainName = domainProp.getProperty("DOMAIN_FLAT_NAME");
        }

        logger.log(Level.INFO, " userName : " + userName + " domainName : " + domainName + " URL : " + url);

        // Throws from isValidAccount stop the method, so USER_ID is read only from an account that
        // passed the checks.
        accountDO = AuthDBUtil.getAccountDO(userName, serviceName, domainName);

        isValidAccount(accountDO);

        userId = (Long) accountDO.getFirstValue("AaaLogin", "USER_ID");

        return userId;
    }


    /**
     * Strips the context path from the URI, e.g. "/app/api/list" with context "/app" gives
     * "/api/list"; replaceFirst reads the context path as a regex. A failed user lookup propagates
     * as an exception rather than returning false, and an API without API_ID is checked as id 0.
     */
    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        String requestAPI = request.getRequestURI();
        requestAPI = requestAPI.replaceFirst(request.getContextPath(), "");
        boolean isValidReq = false;
        UserDelegationObject delegationObject = UserDelegationObject.getUserDelegationObject(getUserId(request));
        JSONObject restapiDetails = RestAPIUtil.getAPIDetails(requestAPI, RestAPIUtil.getParameters(request));
        if (delegationObject.isAPIAccessible(restapiDetails.optLong("API_ID"))) {
            isValidReq = true;
        }

        return isValidReq;
    }

    /**
     * Tables are checked in order AaaAccount, AaaPassword, AaaUserStatus; the first missing one
     * throws, and a STATUS of exactly "DISABLED" throws the same exception message.
     */
    private static void isValidAccount(DataObject accountDO) throws Exception {
        List<String> tables = new ArrayList<String>();

        tables.add("AaaAccount");
        tables.add("AaaPassword");
        tables.add("AaaUserStatus");

        for(String list : tables) {
            if(!accountDO.containsTable(list)) {
                logger.log(Level.INFO, "Account validation failed");
                throw new Exception("00000004");
            }

            if("AaaUserStatus".equals(list) && accountDO.containsTable(list)) {
                String status = (String) accountDO.getFirstValue("AaaUserStatus", "STATUS");

                if(status.equals("DISABLED")) {
                    logger.log(Level.INFO, "User is disabled");
                    throw new Exception("00000004");
                }
            }


        }
    }


    /**
     * No per-request cleanup is done.
     */
    @Override
    public void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
    }

}

/*
 * Resolves the calling user's id by request kind and passes the decision to UserHandler.isAdmin.
 */
package com.adventnet.sa.webclient.api;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.user.UserHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/*
    * Authorizes calls made to ELA API's,
    * allowing only ADMIN users to access them
 */
public class ComplianceAPIAuthorization  extends Log360APIAuthorization {

    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        String requestAPI = request.getRequestURI();
        requestAPI = requestAPI.replaceFirst(request.getContextPath(), "");

        // Requests under /RestAPI/WC count as UI calls, so their user comes from UserHandler's
        // current user. Every other REST request uses getUserId(request).
        boolean isRESTfulRequest = RestAPIUtil.isRestAPIRequest(request, new JSONObject()) && !requestAPI.startsWith("/RestAPI/WC");
        Long userId = isRESTfulRequest ? getUserId(request) : UserHandler.getUserId();
        return UserHandler.isAdmin(userId);
    }
}

package com.calvodex.adssp.server.api.authorization;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.exception.ADSSPException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The product's authorization of its servlet and REST APIs. The RADIUS server's MFA calls
 * (/ServletAPI/mfa/radius/), the logon agents' calls (/RestAPI/logonagent/) and the password sync
 * agents' calls (/RestAPI/PasswordSelfServiceAPI) are signed by their callers and checked by
 * {@link RadiusMFAAPIAuthorizer}, {@link LogonAgentAPIAuthorizer} and
 * {@link PasswordSyncAgentAPIAuthorizer}. Any
 * other path that ADSSPOperationURLs ties to an action (itself, or the path above it whose methods
 * it serves) needs a signed-in user whose roles and
 * policy allow the action ({@link PrivilegeAuthorizer#isAuthorizedAccess}); the paths of the
 * sign-in, password reset and unlock and the other pages shown before a sign-in have no action.
 */
public class ADSSPAPIAuthorizer implements RestAPIAuthorization {

    private static final Logger LOGGER = Logger.getLogger(ADSSPAPIAuthorizer.class.getName());

    private static final RestAPIAuthorization RADIUS = new RadiusMFAAPIAuthorizer();
    private static final RestAPIAuthorization LOGON_AGENT = new LogonAgentAPIAuthorizer();
    private static final RestAPIAuthorization PASSWORD_SYNC_AGENT = new PasswordSyncAgentAPIAuthorizer();

    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        String path = getPath(request);
        RestAPIAuthorization caller = getCallerAuthorization(path);
        if (caller != null) {
            return caller.isAuthorized(request);
        }
        Long actionId = PrivilegeAuthorizer.Handler.getURLActionId(path);
        if (actionId == null && path.lastIndexOf('/') > 0) {
            actionId = PrivilegeAuthorizer.Handler.getURLActionId(path.substring(0, path.lastIndexOf('/')));
        }
        if (actionId == null) {
            return true;
        }
        if (AuthUtil.getUserCredential() == null || request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID") == null) {
            LOGGER.log(Level.INFO, "{0} needs a signed-in user", path);
            throw new ADSSPException("ACCESS_DENIED");
        }
        return PrivilegeAuthorizer.isAuthorizedAccess(request, path, actionId);
    }

    @Override
    public void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
        RestAPIAuthorization caller = getCallerAuthorization(getPath(request));
        if (caller != null) {
            caller.cleanupTask(request, response);
        }
    }

    private static RestAPIAuthorization getCallerAuthorization(String path) {
        if (path.startsWith("/ServletAPI/mfa/radius/")) {
            return RADIUS;
        }
        if (path.startsWith("/RestAPI/PasswordSelfServiceAPI")) {
            return PASSWORD_SYNC_AGENT;
        }
        return path.startsWith("/RestAPI/logonagent/") ? LOGON_AGENT : null;
    }

    private static String getPath(HttpServletRequest request) {
        return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    }
}

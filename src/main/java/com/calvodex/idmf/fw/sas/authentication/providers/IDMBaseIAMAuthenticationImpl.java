/*
 * Authenticates a login name and password through the IAM auth API and reports the outcome only as
 * a boolean.
 */
package com.calvodex.idmf.fw.sas.authentication.providers;

import com.adventnet.iam.AuthAPI;
import com.calvodex.idmf.fw.authentication.IDMBaseAuthenticationImpl;
import com.calvodex.idmf.fw.sas.util.IDMIAMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IDMBaseIAMAuthenticationImpl extends IDMBaseAuthenticationImpl {
    private static Logger logger = Logger.getLogger(IDMBaseIAMAuthenticationImpl.class.getName());


    @Override
    @Deprecated
    public boolean authenticate(String loginName, String password, Long authenticatorId, String ipAddress, String userAgent) throws Exception {
        boolean isAuthenticated = false;
        try {
            AuthAPI authAPI = IDMIAMUtil.getInstance().getAuthApi();
            // The service name is read from the "service.name" system property on every call, and
            // it is null if that property is unset.
            authAPI.authenticateV1(loginName, password, System.getProperty("service.name"), ipAddress, userAgent, false);
            // This line runs only when authenticateV1 returns without throwing.
            isAuthenticated = true;
        } catch (Exception e) {
            // Any exception, whether from getInstance or from the API, is logged and swallowed, so
            // callers see just false.
            logger.log(Level.SEVERE, "Exception while user trying to authenticate :: " + e.getMessage(), e);
        }
        return isAuthenticated;
    }
}

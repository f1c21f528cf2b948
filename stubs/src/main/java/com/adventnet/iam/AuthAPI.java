/* Stand-in for the cloud sign-in service's password-check API; the service is not available to this build. */
package com.adventnet.iam;

public interface AuthAPI {

    /** Checks a login name and password with the service; fails when they are refused. */
    void authenticateV1(String loginName, String password, String serviceName, String ipAddress, String userAgent, boolean remember);
}

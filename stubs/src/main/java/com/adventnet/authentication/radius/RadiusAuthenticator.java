/* Stand-in for the platform's RADIUS login module; no RADIUS server is reachable from this build, so every RADIUS check refuses. */
package com.adventnet.authentication.radius;

import com.adventnet.authentication.lm.ADAuthenticator;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class RadiusAuthenticator extends ADAuthenticator {

    /** Always false: the password cannot be confirmed by a RADIUS server. */
    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.INFO, "RADIUS authentication refused for {0}: no RADIUS server is available", loginName);
        return false;
    }
}

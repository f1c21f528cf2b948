/* Stand-in for the platform's RADIUS login module: asks the RADIUS server of AAARadiusConfig through the RFC 2865 client of com.theorem.radius3. */
package com.adventnet.authentication.radius;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.theorem.radius3.AttributeList;
import com.theorem.radius3.RADIUSClient;
import com.theorem.radius3.RADIUSEncrypt;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class RadiusAuthenticator extends ADAuthenticator {

    private static final int USER_NAME = 1;
    private static final int USER_PASSWORD = 2;
    private static final int ACCESS_ACCEPT = 2;

    /**
     * True when the RADIUS server (SERVER_NAME, SERVER_PORT, SERVER_SECRET of AAARadiusConfig)
     * accepts the login name and password, sent as the SERVER_PROTOCOL says (PAP: User-Password,
     * else CHAP), asked up to RETRIES + 1 times while it does not answer; false when it rejects
     * them or no server is configured.
     */
    @Override
    public boolean authenticate() throws LoginException {
        Row config;
        try {
            DataObject dataObject = DataAccess.get("AAARadiusConfig", (Criteria) null);
            config = dataObject.isEmpty() ? null : dataObject.getFirstRow("AAARadiusConfig");
        } catch (Exception e) {
            throw new LoginException("RADIUS settings could not be read: " + e.getMessage());
        }
        if (config == null) {
            logger.log(Level.INFO, "RADIUS authentication refused for {0}: no RADIUS server is configured", loginName);
            return false;
        }
        int attempts = 1 + (config.get("RETRIES") == null ? 0 : ((Number) config.get("RETRIES")).intValue());
        Exception failure = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            RADIUSClient client = null;
            try {
                client = new RADIUSClient((String) config.get("SERVER_NAME"), ((Number) config.get("SERVER_PORT")).intValue(), (String) config.get("SERVER_SECRET"));
                AttributeList attributes = new AttributeList();
                attributes.addAttribute(USER_NAME, loginName);
                byte[] secret = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
                int result;
                if ("PAP".equalsIgnoreCase((String) config.get("SERVER_PROTOCOL"))) {
                    attributes.addAttribute(USER_PASSWORD, RADIUSEncrypt.encrypt(secret, client.getSecret(), client.getRequestAuthenticator()));
                    result = client.authenticate(attributes);
                } else {
                    result = client.authenticate(secret, attributes);
                }
                logger.log(Level.INFO, "RADIUS server answered {0} for {1}", new Object[] {result, loginName});
                return result == ACCESS_ACCEPT;
            } catch (Exception e) {
                failure = e;
                logger.log(Level.INFO, "RADIUS server " + config.get("SERVER_NAME") + ":" + config.get("SERVER_PORT") + " not reached", e);
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
        throw new LoginException("RADIUS server not reached: " + failure.getMessage());
    }
}

/* Stand-in for the RSA SecurID Authentication Agent API: the agent is not available, so no session can be created. */
package com.rsa.authagent.authapi;

public class AuthSessionFactory {

    private AuthSessionFactory() {
    }

    public static AuthSessionFactory getInstance(String configPath) {
        throw notAvailable();
    }

    public static AuthSessionFactory getInstance() {
        throw notAvailable();
    }

    public AuthSession createUserSession() {
        throw notAvailable();
    }

    public void shutdown() {
    }

    private static IllegalStateException notAvailable() {
        return new IllegalStateException("The RSA SecurID Authentication Agent is not available");
    }
}

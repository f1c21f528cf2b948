/* Stand-in for the RSA SecurID Authentication Agent API session (no session exists: the agent is not available). */
package com.rsa.authagent.authapi;

public interface AuthSession {

    /** The status of the passcode check. */
    int check(String userName, String passcode);

    int next(String nextCode);

    int pin(String pin);

    PinData getPinData();

    void close();
}

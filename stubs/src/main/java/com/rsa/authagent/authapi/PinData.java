/* Stand-in for the RSA SecurID Authentication Agent API PIN policy (no session exists: the agent is not available). */
package com.rsa.authagent.authapi;

public interface PinData {

    int getUserSelectable();

    String getSystemPin();

    int getMinPinLength();

    int getMaxPinLength();

    boolean isAlphanumeric();
}

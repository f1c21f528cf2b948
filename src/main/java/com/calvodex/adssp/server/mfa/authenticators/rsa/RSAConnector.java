/*
 * Declares what an RSA SecurID connector provides: passcode, next-tokencode and new-PIN steps that
 * each return an RSAAuthnStatus, a configuration test, a reset of the in-progress attempt, and
 * PIN-change reporting into a caller's JSON.
 */
package com.calvodex.adssp.server.mfa.authenticators.rsa;

import org.json.JSONObject;

public interface RSAConnector {

    public enum RSAAuthnStatus {
        ACCESS_OK,
        ACCESS_DENIED,
        NEXT_CODE_REQUIRED,
        NEXT_CODE_BAD,
        NEW_PIN_REQUIRED,
        PIN_ACCEPTED,
        PIN_REJECTED
    }

    RSAAuthnStatus setPin (String pin) throws Exception;
    RSAAuthnStatus verifyPasscode (String passCode) throws Exception;
    RSAAuthnStatus verifyNextPasscode (String nextCode) throws Exception;

    public void test(JSONObject testApiParams) throws Exception;
    public void clearAuthnSession()throws Exception;

    public void handlePinChange(JSONObject rsaStatus)throws Exception;
}

/*
 * Holds one process-wide pair of proxy credentials and hands them to the HTTPClient library when
 * it asks for a username and password. HTTPBaseUtil stores the values and registers this object as
 * the authorization prompter.
 */
package com.calvodex.ela.server.enterprise;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;

public class EnterpriseProxyHandler implements AuthorizationPrompter {

    public static EnterpriseProxyHandler handler = null;
    private String proxyUserName = null;
    private String proxyPassword = null;

    private EnterpriseProxyHandler() {
    }

    public static EnterpriseProxyHandler getInstance() {
        if (handler == null) {
            handler = new EnterpriseProxyHandler();
        }
        return handler;
    }

    public void setProxyInfo(String userName, String password) {
        proxyUserName = userName;
        proxyPassword = password;
    }

    /**
     * Returns the stored pair for every challenge, proxy or not; before setProxyInfo runs, both
     * values are null.
     */
    public NVPair getUsernamePassword(AuthorizationInfo challenge, boolean forProxy) {
        NVPair pair = new NVPair(proxyUserName, proxyPassword);
        return pair;
    }

}

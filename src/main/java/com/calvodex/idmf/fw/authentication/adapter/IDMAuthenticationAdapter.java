/*
 * Declares the contract an authentication adapter fulfils: user and account checks, session and
 * SAML request checks, and redirect and relay-state URLs. It also covers persisting response data,
 * syncing users by id, building responses, and supplying SAML session timeout and certificate
 * validity values. It holds no state or code, so every behavior comes from the implementing class.
 */
package com.calvodex.idmf.fw.authentication.adapter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface IDMAuthenticationAdapter {

    /**
     * Takes any number of adapters, including none, and returns one adapter.
     */
    public IDMAuthenticationAdapter getInstance(IDMAuthenticationAdapter ... adapterObjects);

    public boolean isUserExists(String userName);

    public boolean verifyUser(String userName) throws Exception;

    public boolean isValidAccount(String accountName);

    public boolean isIDMAConfigured(String userName);

    public boolean isCurrentUserInSession();

    public boolean verifyIDMA(String samlRequest) throws Exception;

    public String getServiceUrl() throws Exception;

    public boolean handlePersistence(String responseData);

    public void syncUserToIDMA(Long[] userIds,boolean isDelete)throws Exception;

    public String handleIDMAuthentication(boolean isSAMLRequest, String samlRequest, String domainName, String userName, String additionalParams) throws Exception ;

    /**
     * Same as the five-argument overload, plus the isRelayStateNotRequired flag.
     */
    public String handleIDMAuthentication(boolean isSAMLRequest, String samlRequest, String domainName, String userName, String additionalParams, boolean isRelayStateNotRequired) throws Exception ;

    public String getRelayState();

    public String getBaseLoginRedirectUrl(String samlRequest) throws Exception;

    public String getBaseLoginRedirectUrl(String samlRequest, boolean isLoginServlet) throws Exception;

    /**
     * The one-argument overload below takes no domain name id.
     */
    public boolean isAccountConfiguredForIDMAuthn(String loginName,Long domainNameId) throws Exception;

    public boolean isAccountConfiguredForIDMAuthn(String loginName) throws Exception;

    public HttpServletRequest getHttpRequest() throws Exception;

    public void generateResponse(JSONObject response,JSONObject params) throws Exception;

    public int getSamlSessionTimeout() throws Exception;

    public int getDefaultSamlCertValidity() throws Exception;
}

/* Stand-in for the platform's mutable credential, filled in before it is handed to AuthUtil.transform. */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WritableCredential extends Credential {

    private static final long serialVersionUID = 1L;

    public WritableCredential() {
        super(null, null, null, null, null, null, null, null, null, null, null);
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    public void setAuthRuleName(String authRuleName) {
        this.authRuleName = authRuleName;
    }

    public void setRoles(List<String> roles) {
        this.roles = new ArrayList<String>(roles);
    }
}

/* Stand-in for the platform's signed-in user credential: who is logged in, through which account and session. */
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Credential implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long userId;
    protected Long loginId;
    protected String loginName;
    protected String domainName;
    protected Long accountId;
    protected String serviceName;
    protected Long sessionId;
    protected String hostName;
    protected Locale userLocale;
    protected String authRuleName;
    protected List<String> roles;

    public Credential(Long userId, Long loginId, String loginName, String domainName, Long accountId, String serviceName,
            Long sessionId, String hostName, Locale userLocale, String authRuleName, List<String> roles) {
        this.userId = userId;
        this.loginId = loginId;
        this.loginName = loginName;
        this.domainName = domainName;
        this.accountId = accountId;
        this.serviceName = serviceName;
        this.sessionId = sessionId;
        this.hostName = hostName;
        this.userLocale = userLocale;
        this.authRuleName = authRuleName;
        this.roles = roles == null ? new ArrayList<String>() : new ArrayList<String>(roles);
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public String getHostName() {
        return hostName;
    }

    public Locale getUserLocale() {
        return userLocale == null ? Locale.getDefault() : userLocale;
    }

    public String getAuthRuleName() {
        return authRuleName;
    }

    /** Names of the AaaRole rows authorized for the account. */
    public List<String> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "Credential[user=" + userId + ", login=" + loginName + ", domain=" + domainName + ", session=" + sessionId + "]";
    }
}

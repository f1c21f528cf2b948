/* Stand-in for the platform's JAAS callback that hands the login module the domain name. */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class DomainCallback implements Callback {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}

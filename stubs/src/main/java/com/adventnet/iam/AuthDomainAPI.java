/* Stand-in for the cloud sign-in service's authentication-domain API; the service is not available to this build. */
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto.Account;

import java.util.List;

public interface AuthDomainAPI {

    String addAuthDomain(Long zoid, String authDomain, String serviceName, String description, Long[] zuids);

    boolean deleteAuthDomain(Long zoid, String authDomain, String serviceName);

    List<Account.AuthDomain> getAllAuthDomains(String zoid);

    List<Long> getUsers(long zoid, String authDomain, String serviceName);

    void addOrDeleteUserDomain(String zaid, String authDomain, List<Account.AuthDomain.UserDomain> userDomains);
}

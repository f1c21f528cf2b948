/* Stand-in for the cloud sign-in service's application-account API; the service is not available to this build. */
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto.Account;

public interface AppAccountAPI {

    Account.AppAccount getAppAccount(int orgType, Long zaaid);
}

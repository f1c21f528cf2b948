/* Stand-in for the cloud sign-in service's signed-in user of the current request; the service is not available to this build. */
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto.Account;

public class IAMUtil {

    /** Null: no user is signed in through the cloud service. */
    public static User getCurrentUser() {
        return null;
    }

    public static Account.AppAccount getCurrentAppAccount() {
        return null;
    }

    public static String getCurrentTicket() {
        return null;
    }
}

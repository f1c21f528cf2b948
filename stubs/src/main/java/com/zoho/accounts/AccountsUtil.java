/* Stand-in for the sign-in service's session helper; there is no signed-in session because the service is not available. */
package com.zoho.accounts;

import com.zoho.resource.AuthHeader;

public class AccountsUtil {

    /** Null: no request is signed in to the accounts service. */
    public static AuthHeader getCurrentAuthHeader() {
        return null;
    }
}

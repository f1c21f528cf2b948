/* Stand-in for the platform's security-provider hook that products extend to tune request checks. */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class DefaultSecurityProvider {

    /** Whether responses to the request may be framed only by trusted pages. */
    public boolean enableXFrameTrustedCheck(HttpServletRequest request) {
        return true;
    }
}

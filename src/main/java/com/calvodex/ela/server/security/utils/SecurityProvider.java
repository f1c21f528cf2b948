/*
 * Turns off the X-Frame trusted check for requests that CommonUtil identifies as Log360 requests,
 * and supplies the HTTP session id as the dynamic throttle key.
 */
package com.calvodex.ela.server.security.utils;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.sa.server.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

public class SecurityProvider extends DefaultSecurityProvider {
    @Override
    public boolean enableXFrameTrustedCheck(HttpServletRequest req) {
        if (CommonUtil.isLog360Request(req)) {
            return false;
        }
        return true;
    }
    
    /**
     * Only the "requestID" identifier yields a key, which is the session id; any other identifier
     * returns null. The identifier must be non-null, since equals is called on it.
     */
    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule action, ThrottlesRule throttlesRule, String identifier, ThrottlesRule.KeyType keytype) {
    	if(identifier.equals("requestID")) 
		{
			return request.getSession().getId();
		}
		return null;
    }
}

/*
 * Wraps a conditional-access request so that the client address and context values are read from
 * X-CLIENT-prefixed headers set by the caller rather than from the connection itself.
 */
package com.calvodex.adssp.server.api.idmf;

import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessRequestWrapper;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CAEndPointRequestWrapper extends ConditionalAccessRequestWrapper
{
    private static Logger logger = Logger.getLogger(CAEndPointRequestWrapper.class.getName());

    public CAEndPointRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * Returns the forwarded header value, or null when the header is absent, in place of the
     * socket's remote address.
     */
    protected String getRemoteAddress(HttpServletRequest request){
        return request.getHeader("X-CLIENT-REMOTE-ADDRESS");
    }

    protected HashMap<String, String> getContextHeaders(HttpServletRequest request)
    {
      HashMap<String, String> headersMap = new HashMap<>(); 
      
      // Each context header name maps to the value of header "X-CLIENT-" + name; missing headers
      // are stored with null values.
      for (ConditionalAccessRequestWrapper.CONTEXT_HEADERS header : ConditionalAccessRequestWrapper.CONTEXT_HEADERS.values()) {
        headersMap.put(header.toString(), request.getHeader("X-CLIENT-" + header.toString()));
      }
      return headersMap;
    }
    
}

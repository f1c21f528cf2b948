/* Stand-in for the update agent's callback that supplies proxy settings (the update service is absent). */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

public interface ProxyProvider {

    /** Null means a direct connection. */
    ProxyProperties getProxyProperties();
}

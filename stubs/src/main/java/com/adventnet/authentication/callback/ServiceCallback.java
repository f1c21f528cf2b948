/* Stand-in for the platform's JAAS callback that hands the login module the service name. */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class ServiceCallback implements Callback {

    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}

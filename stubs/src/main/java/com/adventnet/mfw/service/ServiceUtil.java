/* Stand-in for the platform's service registry: finds a service the container started, by its name in the service list. */
package com.adventnet.mfw.service;

import com.adventnet.mfw.Starter;

public class ServiceUtil {

    private ServiceUtil() {
    }

    public static Service lookup(String serviceName) throws Exception {
        Service service = Starter.getService(serviceName);
        if (service == null) {
            throw new Exception("No service named " + serviceName + " is running");
        }
        return service;
    }
}

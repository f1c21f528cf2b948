/*
 * Visits every configured web gateway in list order, first updating its policy2 time and then
 * syncing it. An exception from any gateway ends the loop and propagates, so gateways later in the
 * list are left unchanged.
 */
package com.calvodex.dsp.casb.component.config.policy2;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Policy2Manager {

    private static final Logger LOGGER = Logger.getLogger(Policy2Manager.class.getName());

    public static void updatePolicy2Time() throws Exception {
        List<WebGateway> serverList = WebGatewayManager.getConfiguredServersList();
        for (WebGateway gateway : serverList) {
            LOGGER.log(Level.INFO, "Policy2Manager - updatePolicy2Time - Updating Policy2Time and Syncing");
            gateway.updatePolicy2Time();
            gateway.sync();
        }        
    }

}

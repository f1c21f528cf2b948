package com.calvodex.adssp.server.api;

import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterException;
import com.calvodex.ads.fw.onpremise.loadbalancing.LoadBalancerPreCheck;
import com.calvodex.adssp.server.configuration.mfa.SmartCardConfigHandler;

/**
 * Cluster creation is refused while any smart card setup is enabled. Each check throws its own
 * message key, so the MFA check is reported when both apply.
 */
public class ADSLBPrecheckImpl implements LoadBalancerPreCheck {
    @Override
    public boolean createClusterPreCheck() throws Exception {
        // check if any smart card MFA config is enabled
        if(SmartCardConfigHandler.isAnySmartCardConfigEnabled()){
            throw new ClusterException("ads.cluster.smartcard.precheck.mfa.configured");
        }

        // check if any framework smart card config is enabled
        if(SmartCardHandler.isAnySmartCardConfigEnabled()){
            throw new ClusterException("ads.cluster.smartcard.precheck.configured");
        }

        return true;
    }
}

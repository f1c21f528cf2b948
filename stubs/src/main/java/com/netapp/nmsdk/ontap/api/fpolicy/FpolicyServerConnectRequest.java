/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyServerConnectRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyServerConnectRequest implements APIRequest<FpolicyServerConnectResponse> {

    private String policyName;
    private String node;
    private String server;

    public FpolicyServerConnectRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyServerConnectRequest withNode(String node) {
        this.node = node;
        return this;
    }

    public FpolicyServerConnectRequest withServer(String server) {
        this.server = server;
        return this;
    }
}

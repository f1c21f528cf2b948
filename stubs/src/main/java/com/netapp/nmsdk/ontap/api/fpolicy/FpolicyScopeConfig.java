/* Stand-in for the NetApp Manageability SDK (ONTAPI) record FpolicyScopeConfig: an FPolicy policy scope, used as a query. */
package com.netapp.nmsdk.ontap.api.fpolicy;

public class FpolicyScopeConfig {

    private String policyName;

    public FpolicyScopeConfig withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }
}

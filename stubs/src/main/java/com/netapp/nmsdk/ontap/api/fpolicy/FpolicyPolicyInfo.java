/* Stand-in for the NetApp Manageability SDK (ONTAPI) record FpolicyPolicyInfo: an FPolicy policy, used as a query. */
package com.netapp.nmsdk.ontap.api.fpolicy;

public class FpolicyPolicyInfo {

    private String policyName;

    public FpolicyPolicyInfo withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }
}

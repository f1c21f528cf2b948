/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyDisablePolicyRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyDisablePolicyRequest implements APIRequest<FpolicyDisablePolicyResponse> {

    private String policyName;

    public FpolicyDisablePolicyRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }
}

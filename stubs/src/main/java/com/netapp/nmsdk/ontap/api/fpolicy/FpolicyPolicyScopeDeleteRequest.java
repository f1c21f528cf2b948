/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyScopeDeleteRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyScopeDeleteRequest implements APIRequest<FpolicyPolicyScopeDeleteResponse> {

    private String policyName;

    public FpolicyPolicyScopeDeleteRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyDeleteRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyDeleteRequest implements APIRequest<FpolicyPolicyDeleteResponse> {

    private String policyName;

    public FpolicyPolicyDeleteRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }
}

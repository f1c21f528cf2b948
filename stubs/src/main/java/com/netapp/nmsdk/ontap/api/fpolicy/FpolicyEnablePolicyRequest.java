/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyEnablePolicyRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyEnablePolicyRequest implements APIRequest<FpolicyEnablePolicyResponse> {

    private String policyName;
    private Long sequenceNumber;

    public FpolicyEnablePolicyRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyEnablePolicyRequest withSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return this;
    }
}

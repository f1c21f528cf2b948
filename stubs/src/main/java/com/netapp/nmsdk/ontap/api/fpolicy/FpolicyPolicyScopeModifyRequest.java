/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyScopeModifyRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyScopeModifyRequest implements APIRequest<FpolicyPolicyScopeModifyResponse> {

    private String policyName;
    private String[] volumesToInclude;

    public FpolicyPolicyScopeModifyRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyPolicyScopeModifyRequest withVolumesToInclude(String... volumesToInclude) {
        this.volumesToInclude = volumesToInclude;
        return this;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyScopeCreateRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyScopeCreateRequest implements APIRequest<FpolicyPolicyScopeCreateResponse> {

    private String policyName;
    private String[] volumesToInclude;

    public FpolicyPolicyScopeCreateRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyPolicyScopeCreateRequest withVolumesToInclude(String... volumesToInclude) {
        this.volumesToInclude = volumesToInclude;
        return this;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyScopeGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyScopeGetIterRequest implements APIRequest<FpolicyPolicyScopeGetIterResponse> {

    private FpolicyScopeConfig query;

    public FpolicyPolicyScopeGetIterRequest withQuery(FpolicyScopeConfig query) {
        this.query = query;
        return this;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyGetIterRequest implements APIRequest<FpolicyPolicyGetIterResponse> {

    private FpolicyPolicyInfo query;

    public FpolicyPolicyGetIterRequest withQuery(FpolicyPolicyInfo query) {
        this.query = query;
        return this;
    }
}

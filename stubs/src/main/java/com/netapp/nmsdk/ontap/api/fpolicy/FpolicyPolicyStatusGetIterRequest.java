/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyStatusGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyStatusGetIterRequest implements APIRequest<FpolicyPolicyStatusGetIterResponse> {

    private FpolicyPolicyStatusInfo query;

    public FpolicyPolicyStatusGetIterRequest withQuery(FpolicyPolicyStatusInfo query) {
        this.query = query;
        return this;
    }
}

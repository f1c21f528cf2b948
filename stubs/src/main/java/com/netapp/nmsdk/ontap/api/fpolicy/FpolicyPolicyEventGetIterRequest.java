/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyEventGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyEventGetIterRequest implements APIRequest<FpolicyPolicyEventGetIterResponse> {

    private FpolicyEventOptionsConfig query;

    public FpolicyPolicyEventGetIterRequest withQuery(FpolicyEventOptionsConfig query) {
        this.query = query;
        return this;
    }
}

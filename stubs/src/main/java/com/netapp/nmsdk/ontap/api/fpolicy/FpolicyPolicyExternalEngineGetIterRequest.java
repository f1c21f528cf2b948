/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyExternalEngineGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyExternalEngineGetIterRequest implements APIRequest<FpolicyPolicyExternalEngineGetIterResponse> {

    private FpolicyExternalEngineInfo query;

    public FpolicyPolicyExternalEngineGetIterRequest withQuery(FpolicyExternalEngineInfo query) {
        this.query = query;
        return this;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyServerStatusGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyServerStatusGetIterRequest implements APIRequest<FpolicyServerStatusGetIterResponse> {

    private FpolicyServerStatusInfo query;

    public FpolicyServerStatusGetIterRequest withQuery(FpolicyServerStatusInfo query) {
        this.query = query;
        return this;
    }
}

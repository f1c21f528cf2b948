/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyEventDeleteRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyEventDeleteRequest implements APIRequest<FpolicyPolicyEventDeleteResponse> {

    private String eventName;

    public FpolicyPolicyEventDeleteRequest withEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }
}

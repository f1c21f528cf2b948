/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyExternalEngineDeleteRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class FpolicyPolicyExternalEngineDeleteRequest implements APIRequest<FpolicyPolicyExternalEngineDeleteResponse> {

    private String engineName;

    public FpolicyPolicyExternalEngineDeleteRequest withEngineName(String engineName) {
        this.engineName = engineName;
        return this;
    }
}

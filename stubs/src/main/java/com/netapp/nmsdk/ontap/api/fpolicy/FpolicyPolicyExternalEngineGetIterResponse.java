/* Stand-in for the NetApp Manageability SDK (ONTAPI) response FpolicyPolicyExternalEngineGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class FpolicyPolicyExternalEngineGetIterResponse implements APIResponse<FpolicyPolicyExternalEngineGetIterRequest> {

    private List<FpolicyExternalEngineInfo> attributesList;

    /** The matching records. */
    public List<FpolicyExternalEngineInfo> getAttributesList() {
        return attributesList;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) response FpolicyPolicyScopeGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class FpolicyPolicyScopeGetIterResponse implements APIResponse<FpolicyPolicyScopeGetIterRequest> {

    private List<FpolicyScopeConfig> attributesList;

    /** The matching records. */
    public List<FpolicyScopeConfig> getAttributesList() {
        return attributesList;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) response FpolicyPolicyEventGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class FpolicyPolicyEventGetIterResponse implements APIResponse<FpolicyPolicyEventGetIterRequest> {

    private List<FpolicyEventOptionsConfig> attributesList;

    /** The matching records. */
    public List<FpolicyEventOptionsConfig> getAttributesList() {
        return attributesList;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) response FpolicyPolicyGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class FpolicyPolicyGetIterResponse implements APIResponse<FpolicyPolicyGetIterRequest> {

    private List<FpolicyPolicyInfo> attributesList;

    /** The matching records. */
    public List<FpolicyPolicyInfo> getAttributesList() {
        return attributesList;
    }
}

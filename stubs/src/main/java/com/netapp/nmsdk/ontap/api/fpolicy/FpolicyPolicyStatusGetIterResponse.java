/* Stand-in for the NetApp Manageability SDK (ONTAPI) response FpolicyPolicyStatusGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class FpolicyPolicyStatusGetIterResponse implements APIResponse<FpolicyPolicyStatusGetIterRequest> {

    private List<FpolicyPolicyStatusInfo> attributesList;

    /** The matching records. */
    public List<FpolicyPolicyStatusInfo> getAttributesList() {
        return attributesList;
    }
}

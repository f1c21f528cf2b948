/* Stand-in for the NetApp Manageability SDK (ONTAPI) response FpolicyServerStatusGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class FpolicyServerStatusGetIterResponse implements APIResponse<FpolicyServerStatusGetIterRequest> {

    private List<FpolicyServerStatusInfo> attributesList;

    /** The matching records. */
    public List<FpolicyServerStatusInfo> getAttributesList() {
        return attributesList;
    }
}

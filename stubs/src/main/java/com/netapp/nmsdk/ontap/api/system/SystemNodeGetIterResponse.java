/* Stand-in for the NetApp Manageability SDK (ONTAPI) response SystemNodeGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.system;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class SystemNodeGetIterResponse implements APIResponse<SystemNodeGetIterRequest> {

    private List<NodeDetailsInfo> attributesList;

    /** The matching records. */
    public List<NodeDetailsInfo> getAttributesList() {
        return attributesList;
    }
}

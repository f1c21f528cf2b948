/* Stand-in for the NetApp Manageability SDK (ONTAPI) response ClusterNodeGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.cluster;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class ClusterNodeGetIterResponse implements APIResponse<ClusterNodeGetIterRequest> {

    private List<ClusterNodeInfo> attributesList;

    /** The matching records. */
    public List<ClusterNodeInfo> getAttributesList() {
        return attributesList;
    }
}

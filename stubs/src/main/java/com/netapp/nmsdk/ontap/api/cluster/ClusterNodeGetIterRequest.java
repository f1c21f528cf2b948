/* Stand-in for the NetApp Manageability SDK (ONTAPI) request ClusterNodeGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.cluster;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class ClusterNodeGetIterRequest implements APIRequest<ClusterNodeGetIterResponse> {
}

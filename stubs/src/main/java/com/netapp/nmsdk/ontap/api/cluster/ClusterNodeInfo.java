/* Stand-in for the NetApp Manageability SDK (ONTAPI) record ClusterNodeInfo: a cluster node. */
package com.netapp.nmsdk.ontap.api.cluster;

public class ClusterNodeInfo {

    private String nodeName;

    public String getNodeName() {
        return nodeName;
    }
}

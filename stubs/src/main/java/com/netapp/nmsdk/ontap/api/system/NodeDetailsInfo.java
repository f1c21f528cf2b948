/* Stand-in for the NetApp Manageability SDK (ONTAPI) record NodeDetailsInfo: a node of the system. */
package com.netapp.nmsdk.ontap.api.system;

public class NodeDetailsInfo {

    private String node;

    public String getNode() {
        return node;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) record CifsServerConfig: a CIFS server of a vserver. */
package com.netapp.nmsdk.ontap.api.cifs;

public class CifsServerConfig {

    private String cifsServer;
    private String vserver;

    public String getCifsServer() {
        return cifsServer;
    }

    public String getVserver() {
        return vserver;
    }
}

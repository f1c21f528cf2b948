/* Stand-in for the NetApp Manageability SDK (ONTAPI) record CifsShare: a CIFS share. */
package com.netapp.nmsdk.ontap.api.cifs;

public class CifsShare {

    private String cifsServer;
    private String shareName;
    private String volume;

    public String getCifsServer() {
        return cifsServer;
    }

    public String getShareName() {
        return shareName;
    }

    public String getVolume() {
        return volume;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) record SystemVersionTuple: the ONTAP release numbers. */
package com.netapp.nmsdk.ontap.api.system;

public class SystemVersionTuple {

    private Long generation;
    private Long major;

    public Long getGeneration() {
        return generation;
    }

    public Long getMajor() {
        return major;
    }
}

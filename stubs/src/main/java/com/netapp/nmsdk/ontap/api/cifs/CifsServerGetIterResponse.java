/* Stand-in for the NetApp Manageability SDK (ONTAPI) response CifsServerGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.cifs;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class CifsServerGetIterResponse implements APIResponse<CifsServerGetIterRequest> {

    private List<CifsServerConfig> attributesList;

    /** The matching records. */
    public List<CifsServerConfig> getAttributesList() {
        return attributesList;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) response CifsShareGetIterResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.cifs;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

import java.util.List;

public class CifsShareGetIterResponse implements APIResponse<CifsShareGetIterRequest> {

    private List<CifsShare> attributesList;

    /** The matching records. */
    public List<CifsShare> getAttributesList() {
        return attributesList;
    }
}

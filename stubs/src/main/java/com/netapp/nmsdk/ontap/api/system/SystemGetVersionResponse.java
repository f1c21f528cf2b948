/* Stand-in for the NetApp Manageability SDK (ONTAPI) response SystemGetVersionResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.system;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

public class SystemGetVersionResponse implements APIResponse<SystemGetVersionRequest> {

    private SystemVersionTuple versionTuple;

    public SystemVersionTuple getVersionTuple() {
        return versionTuple;
    }
}

/* Stand-in for the NetApp Manageability SDK runner: the ONTAPI client is not available, so every call fails. */
package com.netapp.nmsdk.client;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class ApiRunner {

    private final ApiTarget target;
    private String vserver;

    public ApiRunner(ApiTarget target) {
        this.target = target;
    }

    /** Runs later requests in the context of the named vserver. */
    public ApiRunner withVServer(String vserver) {
        this.vserver = vserver;
        return this;
    }

    /** Always throws IllegalStateException: the filer cannot be reached without the NetApp SDK. */
    public <T> T run(APIRequest<T> request) {
        throw new IllegalStateException("ONTAPI request " + request.getClass().getSimpleName() + " to " + target.getAddress()
                + (vserver != null ? " (vserver " + vserver + ")" : "") + " failed: the NetApp Manageability SDK is not available");
    }
}

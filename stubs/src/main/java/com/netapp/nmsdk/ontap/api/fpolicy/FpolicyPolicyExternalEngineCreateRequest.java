/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyExternalEngineCreateRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

/**
 * Unlike the SDK class, which also has getters, this stub keeps each value in a private field that
 * nothing reads back.
 */
public class FpolicyPolicyExternalEngineCreateRequest implements APIRequest<FpolicyPolicyExternalEngineCreateResponse> {

    private String engineName;
    private String externEngineType;
    private Integer portNumber;
    private String[] primaryServers;
    private String sslOption;

    public FpolicyPolicyExternalEngineCreateRequest withEngineName(String engineName) {
        this.engineName = engineName;
        return this;
    }

    public FpolicyPolicyExternalEngineCreateRequest withExternEngineType(String externEngineType) {
        this.externEngineType = externEngineType;
        return this;
    }

    public FpolicyPolicyExternalEngineCreateRequest withPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
        return this;
    }

    public FpolicyPolicyExternalEngineCreateRequest withPrimaryServers(String... primaryServers) {
        this.primaryServers = primaryServers;
        return this;
    }

    public FpolicyPolicyExternalEngineCreateRequest withSslOption(String sslOption) {
        this.sslOption = sslOption;
        return this;
    }
}

/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyExternalEngineModifyRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

/**
 * Unlike the SDK class, which also has getters, this stub keeps each value in a private field that
 * nothing reads back.
 */
public class FpolicyPolicyExternalEngineModifyRequest implements APIRequest<FpolicyPolicyExternalEngineModifyResponse> {

    private String engineName;
    private String externEngineType;
    private Integer portNumber;
    private String[] primaryServers;
    private String sslOption;

    public FpolicyPolicyExternalEngineModifyRequest withEngineName(String engineName) {
        this.engineName = engineName;
        return this;
    }

    public FpolicyPolicyExternalEngineModifyRequest withExternEngineType(String externEngineType) {
        this.externEngineType = externEngineType;
        return this;
    }

    public FpolicyPolicyExternalEngineModifyRequest withPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
        return this;
    }

    public FpolicyPolicyExternalEngineModifyRequest withPrimaryServers(String... primaryServers) {
        this.primaryServers = primaryServers;
        return this;
    }

    public FpolicyPolicyExternalEngineModifyRequest withSslOption(String sslOption) {
        this.sslOption = sslOption;
        return this;
    }
}

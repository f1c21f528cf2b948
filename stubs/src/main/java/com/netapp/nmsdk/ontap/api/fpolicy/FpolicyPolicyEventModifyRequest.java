/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyEventModifyRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

import java.util.List;

/**
 * Unlike the SDK class, which also has getters, this stub keeps each value in a private field that
 * nothing reads back.
 */
public class FpolicyPolicyEventModifyRequest implements APIRequest<FpolicyPolicyEventModifyResponse> {

    private String eventName;
    private List<String> fileOperations;
    private List<String> filterString;
    private String protocol;
    private Boolean volumeOperation;

    public FpolicyPolicyEventModifyRequest withEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public FpolicyPolicyEventModifyRequest withFileOperations(List<String> fileOperations) {
        this.fileOperations = fileOperations;
        return this;
    }

    public FpolicyPolicyEventModifyRequest withFilterString(List<String> filterString) {
        this.filterString = filterString;
        return this;
    }

    public FpolicyPolicyEventModifyRequest withProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public FpolicyPolicyEventModifyRequest withVolumeOperation(Boolean volumeOperation) {
        this.volumeOperation = volumeOperation;
        return this;
    }
}

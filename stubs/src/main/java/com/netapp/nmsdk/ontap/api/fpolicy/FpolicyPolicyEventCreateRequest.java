/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyEventCreateRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

import java.util.List;

/**
 * Unlike the SDK class, which also has getters, this stub keeps each value in a private field that
 * nothing reads back.
 */
public class FpolicyPolicyEventCreateRequest implements APIRequest<FpolicyPolicyEventCreateResponse> {

    private String eventName;
    private List<String> fileOperations;
    private List<String> filterString;
    private String protocol;
    private Boolean volumeOperation;

    public FpolicyPolicyEventCreateRequest withEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public FpolicyPolicyEventCreateRequest withFileOperations(List<String> fileOperations) {
        this.fileOperations = fileOperations;
        return this;
    }

    public FpolicyPolicyEventCreateRequest withFilterString(List<String> filterString) {
        this.filterString = filterString;
        return this;
    }

    public FpolicyPolicyEventCreateRequest withProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public FpolicyPolicyEventCreateRequest withVolumeOperation(Boolean volumeOperation) {
        this.volumeOperation = volumeOperation;
        return this;
    }
}

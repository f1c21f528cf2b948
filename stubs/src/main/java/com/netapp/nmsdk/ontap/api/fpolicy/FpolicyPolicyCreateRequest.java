/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyCreateRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

import java.util.List;

/**
 * Unlike the SDK class, which also has getters, this stub keeps each value in a private field that
 * nothing reads back.
 */
public class FpolicyPolicyCreateRequest implements APIRequest<FpolicyPolicyCreateResponse> {

    private String policyName;
    private String engineName;
    private List<String> events;
    private Boolean mandatory;
    private Boolean allowPrivilegedAccess;
    private Boolean passthroughReadEnabled;

    public FpolicyPolicyCreateRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyPolicyCreateRequest withEngineName(String engineName) {
        this.engineName = engineName;
        return this;
    }

    public FpolicyPolicyCreateRequest withEvents(List<String> events) {
        this.events = events;
        return this;
    }

    public FpolicyPolicyCreateRequest withMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public FpolicyPolicyCreateRequest withAllowPrivilegedAccess(Boolean allowPrivilegedAccess) {
        this.allowPrivilegedAccess = allowPrivilegedAccess;
        return this;
    }

    public FpolicyPolicyCreateRequest withPassthroughReadEnabled(Boolean passthroughReadEnabled) {
        this.passthroughReadEnabled = passthroughReadEnabled;
        return this;
    }
}

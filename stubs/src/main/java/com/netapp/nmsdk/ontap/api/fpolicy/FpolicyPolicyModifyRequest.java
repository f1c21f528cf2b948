/* Stand-in for the NetApp Manageability SDK (ONTAPI) request FpolicyPolicyModifyRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

import java.util.List;

/**
 * Unlike the SDK class, which also has getters, this stub keeps each value in a private field that
 * nothing reads back.
 */
public class FpolicyPolicyModifyRequest implements APIRequest<FpolicyPolicyModifyResponse> {

    private String policyName;
    private String engineName;
    private List<String> events;
    private Boolean mandatory;
    private Boolean allowPrivilegedAccess;
    private Boolean passthroughReadEnabled;

    public FpolicyPolicyModifyRequest withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyPolicyModifyRequest withEngineName(String engineName) {
        this.engineName = engineName;
        return this;
    }

    public FpolicyPolicyModifyRequest withEvents(List<String> events) {
        this.events = events;
        return this;
    }

    public FpolicyPolicyModifyRequest withMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public FpolicyPolicyModifyRequest withAllowPrivilegedAccess(Boolean allowPrivilegedAccess) {
        this.allowPrivilegedAccess = allowPrivilegedAccess;
        return this;
    }

    public FpolicyPolicyModifyRequest withPassthroughReadEnabled(Boolean passthroughReadEnabled) {
        this.passthroughReadEnabled = passthroughReadEnabled;
        return this;
    }
}

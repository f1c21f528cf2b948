/* Stand-in for the NetApp Manageability SDK (ONTAPI) record FpolicyPolicyStatusInfo: the status of an FPolicy policy. */
package com.netapp.nmsdk.ontap.api.fpolicy;

public class FpolicyPolicyStatusInfo {

    private String policyName;
    private Boolean status;
    private Integer sequenceNumber;

    public FpolicyPolicyStatusInfo withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyPolicyStatusInfo withStatus(Boolean status) {
        this.status = status;
        return this;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }
}

/*
 * Holds one user's SCIM provisioning outcome, that is a status, remarks and the user's external ID
 * in the app, as a mutable holder whose fields start null; each getInstance call returns a new
 * object.
 */
package com.calvodex.idmf.fw.iamapps.server.scim;

public class IDMSCIMAppUser {
    /**
     * Setters store values as given, null included, with no checks.
     */
    private Long provisioningStatus;
    private String provisioningRemarks;
    private String userAppExternalId;

    // Private constructor to prevent instantiation from outside
    private IDMSCIMAppUser() {}

    // Public method to get an instance of IDMSCIMAppUser
    public static IDMSCIMAppUser getInstance() {
        return new IDMSCIMAppUser();
    }

    // Setters
    public void setProvisioningStatus(Long status) {
        this.provisioningStatus = status;
    }

    public void setProvisioningRemarks(String remarks) {
        this.provisioningRemarks = remarks;
    }

    public void setUserAppExternalId(String userAppExternalId) {
        this.userAppExternalId = userAppExternalId;
    }

    // Getters
    public Long getProvisioningStatus() {
        return provisioningStatus;
    }

    public String getProvisioningRemarks() {
        return provisioningRemarks;
    }

    public String getUserAppExternalId() {
        return userAppExternalId;
    }
}

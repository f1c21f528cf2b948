package com.calvodex.itsf.common.credential;

/**
 * A stored credential, identified by its CREDENTIAL_ID once it has been saved.
 */
public abstract class BaseCredential {

    /**
     * Null until the credential has a row.
     */
    private Long credentialID = null;

    public Long getCredentialID() {
        return credentialID;
    }

    public void setCredentialID(Long credentialID) {
        this.credentialID = credentialID;
    }
}

/*
 * Holds the login for one shared-storage archive location: user name, password, domain and an ADS
 * credential id, plus an active flag. It has a plain getter and setter per field and no checks.
 * Every field starts null except the flag, and getActive and setActive override the parent's so
 * that the flag is kept in this class's own field.
 */
package com.calvodex.ela.server.archive.config;

/**
 * In-memory credentials of one shared-storage archive configuration, filled from its active
 * history row.
 */
public class ArchiveSharedStorageDetails extends ArchiveStorageDetails {

    /**
     * Values are kept exactly as set; nothing here validates, copies or masks them.
     */
    private String username = null;
    private String password = null;
    private String domain = null;
    private Long adsCredentialId = null;
    /**
     * A new instance starts out active.
     */
    private Boolean isActive = true;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Long getAdsCredentialId() {
        return adsCredentialId;
    }

    public void setAdsCredentialId(Long adsCredentialId) {
        this.adsCredentialId = adsCredentialId;
    }

    @Override
    public Boolean getActive() {
        return isActive;
    }

    @Override
    public void setActive(Boolean active) {
        isActive = active;
    }
}

/*
 * Holds one archive configuration's AWS storage settings as plain mutable fields, filled and read
 * by ArchiveAwsStorageConfigHandler. Storage and encryption types are kept as enum names, not the
 * numeric codes stored in the table. cloudAccountId starts at 0, isActive starts true, and the
 * other fields start null.
 */
package com.calvodex.ela.server.archive.config;

public class ArchiveAwsStorageDetails extends ArchiveStorageDetails {

    private Long cloudAccountId = 0L;
    private String bucketName = null;
    private String storageType = null;
    private String encryptionType = null;
    /**
     * Stays null unless the encryption is something other than default Amazon S3 keys.
     */
    private String kmsKey = null;
    private Boolean isActive = true;

    public Long getCloudAccountId() {
        return cloudAccountId;
    }

    public void setCloudAccountId(Long cloudAccountId) {
        this.cloudAccountId = cloudAccountId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public void setKmsKey(String kmsKey) {
        this.kmsKey = kmsKey;
    }

    public String getKmsKey() {
        return kmsKey;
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

/*
 * Holds the source, account id, cloud account name, region and credentials manager that a cloud
 * file reader needs, fixed at construction. The constructor assigns all five final fields once
 * without any checks, so nulls are stored and returned as given. The credentials manager is kept
 * by reference, so every caller of its getter shares the same instance.
 */
package com.calvodex.itsf.common.logcollection.common;

import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;

public class CloudSourcesFileReaderConfig {
    private final String source;
    private final String accountId;
    private final String cloudAccountName;
    private final String sourceRegion;

    private final CloudAccountCredentialsManager cloudAccountCredentialsManager;

    public CloudSourcesFileReaderConfig(String source, String accountId, String cloudAccountName, String sourceRegion, CloudAccountCredentialsManager cloudAccountCredentialsManager) {
        this.source = source;
        this.accountId = accountId;
        this.cloudAccountName = cloudAccountName;
        this.sourceRegion = sourceRegion;
        this.cloudAccountCredentialsManager = cloudAccountCredentialsManager;
    }

    public String getSource() {
        return source;
    }

    public CloudAccountCredentialsManager getCloudAccountCredentialsManager() {
        return cloudAccountCredentialsManager;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCloudAccountName() {
        return cloudAccountName;
    }

    public String getSourceRegion() {
        return sourceRegion;
    }
}

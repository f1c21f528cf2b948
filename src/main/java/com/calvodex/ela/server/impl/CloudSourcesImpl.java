/*
 * Supplies this product's cloud-source hooks: a lazily created shared instance, license-based
 * limits for cloud accounts and S3 sources, and an extra delete component for AWS accounts. The
 * log-count hook returns an empty array, the collector-down hook does nothing, and the schedule
 * hook returns null.
 */
package com.calvodex.ela.server.impl;

import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.itsf.common.dashboard.logsource.cloudsources.CloudSourcesAdapter;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSourcesImpl implements CloudSourcesAdapter {
    static CloudSourcesImpl instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static CloudSourcesImpl getInstance() {
        if (instance == null) {
            instance = new CloudSourcesImpl();
        }
        return instance;
    }

    /**
     * Ignores every argument and returns a new empty array.
     */
    @Override
    public JSONArray getTotalLogCount(JSONArray resultJsonArray, long startTimeMillis, long endTimeMillis, long intervalMillis, TimeZone userTimeZone) throws Exception {
        //Todo validate
        JSONArray resultJson = new JSONArray();
        return resultJson;
    }

    @Override
    public void notifyCollectorDown(JSONObject cloudSourceDetails) throws Exception {
        // need to be implemented
    }

    @Override
    public JSONObject getScheduleDetails(JSONObject cloudSourceDetails) throws Exception {
        // need to be implemented
        return null;
    }

    @Override
    public String getSupportedCloudPlatforms() {
        // Returns a key string naming the platform list, not the list itself.
        return "com.calvodex.itsf.cs.cloudplatform.list";
    }

    public int getAllowedCloudAccounts() {
        // Reads the ACCOUNTS entry of the cloud-sources license details and casts it to int.
        // getAllowedS3Sources does the same with the S3 entry.
        return (int) LicenseHandler.getInstance().getCloudSourcesLicenseDetails().get("ACCOUNTS");
    }

    public int getAllowedS3Sources() {
        return (int) LicenseHandler.getInstance().getCloudSourcesLicenseDetails().get("S3");
    }

    @Override
    public void addCustomCloudAccountComponents(JSONObject dataJson) {
        // Only an AWS entry is changed. The nested object is edited in place, so dataJson itself
        // carries the new DeleteAccountComponent key.
        if (dataJson.has("AWS")) {
            JSONObject awsCloudPlatformJSON = dataJson.getJSONObject("AWS");
            awsCloudPlatformJSON.put("DeleteAccountComponent", "cloudaccounts/aws-delete-account");
        }
    }
}

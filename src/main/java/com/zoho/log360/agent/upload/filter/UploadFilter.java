package com.zoho.log360.agent.upload.filter;

import java.util.Map;

/**
 * Decides which indexed logs are uploaded to the cloud. The product's implementation is named by
 * the agent property log360.agent.upload.filter.class.
 */
public interface UploadFilter {

    /**
     * True when the log (field name to value) is to be uploaded.
     */
    boolean match(Map log);

    /**
     * Forgets the stored filter; called when the agent is unconfigured.
     */
    void unConfigure();

    /**
     * Re-reads the device selection after devices were added or removed.
     */
    void reviewFilterDevices();
}

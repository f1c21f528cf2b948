/*
 * Holds an application's id, name and instances keyed by instance id. APMInsightDBUtil builds it
 * from the database and caches it as JSON through JSONConverter, whose mapper writes and reads the
 * fields directly and uses the private constructor when reading.
 */
package com.calvodex.apminsight.server.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * An application with its instances.
 */
public class ApplicationInfo {

    private long applicationId;
    private String applicationName;
    private Map<Long, InstanceInfo> instances = new HashMap<Long, InstanceInfo>();

    private ApplicationInfo() {
    }

    public ApplicationInfo(long applicationId, String applicationName, Map<Long, InstanceInfo> instances) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.instances = instances;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /** The instance of this application with the id, or null. */
    public InstanceInfo getInstanceInfoById(Long instanceId) {
        // The map lookup needs a Long key; an id with no instance gives null.
        return instances.get(instanceId);
    }
}

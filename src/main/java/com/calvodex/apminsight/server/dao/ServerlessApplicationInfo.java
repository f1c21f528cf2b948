/*
 * Holds the functions and application logic parts of a serverless application, each map keyed by
 * the child's id. APMInsightDBUtil fills the two maps by splitting the application's instance rows
 * on their subtype, then caches the object as JSON through JSONConverter, which reads the fields
 * back through the private constructor.
 */
package com.calvodex.apminsight.server.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A serverless application: its functions and its application logic parts, each under its own id.
 */
public class ServerlessApplicationInfo {

    private long applicationId;
    private String applicationName;
    private Map<Long, FunctionInfo> functions = new HashMap<Long, FunctionInfo>();
    private Map<Long, AppLogicInfo> appLogics = new HashMap<Long, AppLogicInfo>();

    private ServerlessApplicationInfo() {
    }

    public ServerlessApplicationInfo(long applicationId, String applicationName, Map<Long, FunctionInfo> functions, Map<Long, AppLogicInfo> appLogics) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.functions = functions;
        this.appLogics = appLogics;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * The key set is a view of the map, so removing an id from it also removes that function.
     */
    public Set<Long> getFunctionIds() {
        return functions.keySet();
    }

    public Set<Long> getAppLogicIds() {
        return appLogics.keySet();
    }

    /**
     * The long id is boxed to a Long for the lookup; an unknown id gives null.
     */
    public FunctionInfo getFunctionInfoById(long functionId) {
        return functions.get(functionId);
    }

    public AppLogicInfo getAppLogicInfoById(long appLogicId) {
        return appLogics.get(appLogicId);
    }
}

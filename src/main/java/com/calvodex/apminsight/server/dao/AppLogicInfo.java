package com.calvodex.apminsight.server.dao;

/**
 * The application logic part of a serverless application, apart from its functions.
 */
public class AppLogicInfo {

    private long appLogicId;
    private String appName;

    private AppLogicInfo() {
    }

    public AppLogicInfo(long appLogicId, String appName) {
        this.appLogicId = appLogicId;
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}

package com.calvodex.apminsight.server.dao;

/**
 * A function of a serverless application; the sub type tells the platform that runs it.
 */
public class FunctionInfo {

    private long functionId;
    private String functionName;
    private String subType;

    private FunctionInfo() {
    }

    public FunctionInfo(long functionId, String functionName, String subType) {
        this.functionId = functionId;
        this.functionName = functionName;
        this.subType = subType;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getSubType() {
        return subType;
    }
}

package com.calvodex.ads.fw.incident.imworkflow;

/**
 * Values of the incident workflows.
 */
public class IMWorkflowConstants {

    /** The execution id given when no workflow ran. */
    public static final Long DEFAULT_EXECUTION_ID = -1L;

    public static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_PARTIAL = "PARTIALLY_SUCCESS";

    /** Severities of an execution audit entry. */
    public static final int AUDIT_INFO = 1;
    public static final int AUDIT_SUCCESS = 2;
    public static final int AUDIT_FAILURE = 3;

    private IMWorkflowConstants() {
    }
}

package com.managenegine.datasecurityplus.endpoint.constants;

/**
 * Constants of the endpoint data-loss-prevention module.
 */
public class EndpointConstants {

    /** Id of the endpoint module (DspModules, UNIQUE_ID 4). */
    public static final Long MODULE_ID = 4L;

    /** Tabs of the removable storage (device control) settings: the profiles, the blocked devices. */
    public static final long EDC_TAB_CONFIG = 1L;
    public static final long EDC_TAB_DEVICE = 2L;

    /** Data repository prefix of the endpoint audit events; one repository per endpoint. */
    public static final String AUDIT_REPOSITORY_PREFIX = "DspEndpointAuditReport";
}

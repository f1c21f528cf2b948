package com.managenegine.datasecurityplus.endpoint.modules.internalauditing;

/**
 * What a technician did to an endpoint setting.
 */
public enum EndpointTechnicianAction {
    CREATE, UPDATE;
}

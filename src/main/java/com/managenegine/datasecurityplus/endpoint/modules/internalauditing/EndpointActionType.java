package com.managenegine.datasecurityplus.endpoint.modules.internalauditing;

/**
 * The endpoint settings a technician's action is audited under.
 */
public enum EndpointActionType {
    AUDIT, EDC_CONFIG, EDC_DEVICE, FILE_COPY, GROUP, INCIDENT, LOAD_UNLOAD_ARCHIVE, POLICY, PROCESS_RESTRICTION, RUN_ARCHIVE, SAVE_ARCHIVE, SAVE_DEFROST, SAVE_RETENTION;
}

package com.managenegine.datasecurityplus.endpoint.modules.internalauditing;

import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;

/**
 * What a technician did to an endpoint setting, with the technician action id it is audited as.
 */
public enum EndpointTechnicianAction {
    CREATE(TechnicianActionsConstants.CREATE, TechnicianActionsConstants.CREATE_FAIL),
    UPDATE(TechnicianActionsConstants.UPDATE, TechnicianActionsConstants.UPDATE_FAIL),
    DELETE(TechnicianActionsConstants.DELETE, TechnicianActionsConstants.DELETE_FAIL);

    private final Long actionId;
    private final Long failedActionId;

    EndpointTechnicianAction(Long actionId, Long failedActionId) {
        this.actionId = actionId;
        this.failedActionId = failedActionId;
    }

    public Long actionId(boolean isSuccess) {
        return isSuccess ? actionId : failedActionId;
    }
}

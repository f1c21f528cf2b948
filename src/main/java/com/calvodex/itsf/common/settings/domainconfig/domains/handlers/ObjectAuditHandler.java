package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.calvodex.itsf.common.settings.domainconfig.domains.constants.ObjectAuditConfigStatus;

/**
 *******************************************************************************************************************
 * Interface to provide Object Auditing configuration capabilities.
 *******************************************************************************************************************
 */
public interface ObjectAuditHandler {
    /**
     * Applies configurations for object level auditing on the domain.
     *
     * @param domainID
     * @throws Exception
     */
    public void configureDomain(long domainID) throws Exception;

    /**
     * Gets the Object Level Audit Configuration status.
     *
     * @param domainID
     * @return status
     * @throws Exception
     */
    public ObjectAuditConfigStatus getObjectAuditStatus(long domainID) throws Exception;

    /**
     * Sets the Object Level Audit Configuration Status.
     *
     * @param domainIDs
     * @param auditStatus
     * @param errorCode
     * @throws Exception
     */
    public void setObjectAuditStatus(Long[] domainIDs, ObjectAuditConfigStatus auditStatus, String errorCode) throws Exception;

    /**
     * Updates object audit configuration status as failed in cache
     * @param domainID
     */
    public void setProcessFailedInCache(Long domainID);
}

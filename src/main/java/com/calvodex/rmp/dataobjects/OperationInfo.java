package com.calvodex.rmp.dataobjects;

import com.calvodex.rmp.constants.OperationStatus;

/**
 * What the audit records of one backup or recovery operation.
 */
public class OperationInfo {

    public long operationId;
    public long domainId;
    public String initiator;
    public String clientIp;
    public String loggedInUserDomainName;
    public OperationStatus status;
    public String startTime;
    public long timeTaken;
    public long count;
}

package com.calvodex.rmp.constants;

/**
 * States of an operation, stored by ordinal in RMPOperationInfo.STATUS.
 */
public enum OperationStatus {
    Initiated,
    InProgress,
    Completed,
    PartiallyCompleted,
    Failed,
    Interrupted
}

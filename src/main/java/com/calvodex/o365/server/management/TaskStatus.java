package com.calvodex.o365.server.management;

import java.util.List;

/**
 * The outcome of a management task on an object.
 */
public enum TaskStatus {
    SUCCESS,
    WARNING,
    FAILURE;

    /** How a result's message is written. */
    public enum MessageType {
        STRING(1),
        ARRAY_OF_OBJECTS(2);

        private final int messageType;

        MessageType(int messageType) {
            this.messageType = messageType;
        }

        public int getMessageType() {
            return this.messageType;
        }
    }

    /**
     * The outcome of several steps: SUCCESS when all succeeded, FAILURE when all failed, WARNING
     * otherwise (and for no steps, SUCCESS).
     */
    public static TaskStatus getTaskStatus(List<TaskStatus> statuses) {
        boolean anySuccess = false;
        boolean anyFailure = false;
        for (TaskStatus status : statuses) {
            anySuccess |= status == SUCCESS;
            anyFailure |= status == FAILURE;
            if (status == WARNING) {
                return WARNING;
            }
        }
        return anyFailure ? (anySuccess ? WARNING : FAILURE) : SUCCESS;
    }
}

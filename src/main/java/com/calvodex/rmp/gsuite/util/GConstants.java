package com.calvodex.rmp.gsuite.util;

public class GConstants {

    /** Outcome of an operation as kept in the audit, by ordinal. */
    public enum OperationStatus {
        Failed("Failed"),
        Success("Success"),
        InProgress("In Progress"),
        PartiallyCompleted("Partially Completed"),
        Interrupted("Interrupted");

        private final String statusString;

        OperationStatus(String statusString) {
            this.statusString = statusString;
        }

        /**
         * The text of the status with this ordinal; "Failed" for any other value.
         */
        public static String getStatusString(int status) {
            OperationStatus[] values = values();
            return status >= 0 && status < values.length ? values[status].statusString : Failed.statusString;
        }
    }
}

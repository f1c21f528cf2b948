package com.calvodex.ela.server.common.application;

/**
 * Constants of configured applications (log formats configured on a device).
 */
public class ApplicationConstants {

    private ApplicationConstants() {
    }

    /**
     * How an application came to be configured.
     */
    public enum ApplicationType {
        /**
         * Configured for its logs to be collected from the device.
         */
        PRIMARY,
        /**
         * Created by a log import.
         */
        IMPORT,
        /**
         * Configured through an integrated application.
         */
        ADVANCED
    }
}

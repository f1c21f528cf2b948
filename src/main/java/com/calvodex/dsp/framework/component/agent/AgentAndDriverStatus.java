/*
 * Pairs each agent or driver status with an i18n message key and a numeric code. toValue gives the
 * code, toString gives the key, and getI18nString turns a code back into its key.
 */
package com.calvodex.dsp.framework.component.agent;

/**
 * enum for Agent and Driver status.
 */
public enum AgentAndDriverStatus {

    /**
     * The codes run from 1 to 23 in declaration order and no two constants share one, so
     * getI18nString finds at most one match per code.
     */
    AGENT_STARTING("fap.agent.status.starting", 1), AGENT_STOPPING("fap.agent.status.stopping", 2), AGENT_STOPPED("fap.agent.status.stopped", 3), AGENT_RUNNING("fap.agent.status.running", 4),
    DRIVER_STARTING("fap.driver.status.starting", 5), DRIVER_STOPPING("fap.driver.status.stopping", 6), DRIVER_STOPPED("fap.driver.status.stopped", 7), DRIVER_RUNNING("fap.driver.status.running", 8),
    AGENT_NOT_INSTALLED("fap.agent.status.not_installed", 9), DRIVER_NOT_INSTALLED("fap.driver.status.not_installed", 10), ACCESS_DENIED("fap.agent.status.access_denied", 11), NO_HOST_FOUND("fap.agent.status.no_host_found", 12),
    DRIVER_PAUSED("fap.driver.status.paused", 13), DRIVER_PAUSED_PENDING("fap.driver.status.pause.pending", 14), DRIVER_CONTINUE_PENDING("fap.driver.status.continue.pending", 15),
    AGENT_PAUSED("fap.agent.status.paused", 16), AGENT_PAUSED_PENDING("fap.agent.status.paused.pending", 17), AGENT_CONTINUE_PENDING("fap.agent.status.continue.pending", 18),
    RPC_UNAVAILABLE("fap.agent.status.rpc_unavailable", 19),
    AGENT_INSTALLING("fap.agent.status.installing", 20), DRIVER_INSTALLING("fap.agent.status.installing", 21), URL_BLOCKED("fap.agent.status.url.blocked", 22), MODULE_NOT_CONFIGURED("fap.agent.status.not_configured_in_module", 23);

    private String i18nString;
    private Integer value;

    /**
     * construct the enum for Agent and Driver status.
     *
     * @param i18nString i18n key of the status.
     * @param value      numeric value of the status.
     */
    AgentAndDriverStatus( String i18nString, Integer value ) {
        this.i18nString = i18nString;
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the i18n key rather than the constant name, so string concatenation and logging
        // show the key.
        return this.i18nString;
    }

    public Integer toValue() {
        return this.value;
    }

    public static String getI18nString( Integer id ) {
        for ( AgentAndDriverStatus status : AgentAndDriverStatus.values() ) {
            // Integer.equals compares values, so a null id matches no constant and falls through
            // to the default.
            if ( status.value.equals( id ) ) {
                return status.i18nString;
            }
        }
        // An unknown or null id, such as 99, gives "fap.agent.status.not_installed".
        return AGENT_NOT_INSTALLED.i18nString;
    }
}

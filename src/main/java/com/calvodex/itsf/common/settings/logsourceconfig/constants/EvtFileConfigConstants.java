/*
 * Fixed names for event log file configuration: the registry hive and path holding event log
 * sources, a timeout setting key, and the predefined and unsupported source names.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.constants;

import java.util.Arrays;
import java.util.List;

public class EvtFileConfigConstants {
    public static final String REG_KEY_LOCATION = "SYSTEM\\CurrentControlSet\\Services\\EventLog\\";
    /**
     * Arrays.asList lists are fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> PREDEFINED_EVENTSOURCEFILES = Arrays.asList("Application", "Security","System","Setup" );
    public static final String DISCOVERY_TIMEOUT = "EvtFile_DiscoveryTimeOut";
    public static final String LOCAL_MACHINE_KEY = "HKEY_LOCAL_MACHINE";
    public static final List<String> UNSUPPORTED_EVENTSOURCES = Arrays.asList("ForwardedEvents", "Parameters");

}

package com.calvodex.opmanager.server.advancedreports;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ids of the advanced report modules and components (as in conf/opmanager/advancedreports.xml)
 * that the report builder treats specially.
 */
public interface AdvReportsConstants {

    int SERVICE_MODULE_ID = 3;
    int URL_MODULE_ID = 4;

    /** Components of the devices module that filters may need joined. */
    Integer NODE_COMPONENTID = 2;
    Integer OPMANAGEROBJECT_COMPONENTID = 3;
    Integer TOPOOBJECT_COMPONENTID = 4;

    /** Components of the interfaces module. */
    Integer SNMPINTERFACE_COMPONENT = 2;
    String PARENTDETAILS_COMPONENT = "3";

    /** Polling protocols of storage devices, whose monitors are listed together as "Storage Monitoring". */
    Set<String> storageMonitoringProtocols = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("SMIS", "NetApp", "StorageAPI")));
}

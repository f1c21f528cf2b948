/*
 * Holds the shared constants for log collection filters: the two criteria type values, the
 * STATUS_CODE and response keys of the JSON results built by LogCollectionFilterCriteriaUtils,
 * element and attribute names for filter definitions, placeholder texts for device fields, and
 * lists of field names and log formats.
 */
package com.calvodex.ela.server.settings.admin.logcollectionfilter.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogCollectionFilterConstants {

    public static final String CRITERIA_TYPE_EXCLUDE = "exclude";
    public static final String CRITERIA_TYPE_COLLECT_ONLY = "collect_only";
    /**
     * Arrays.asList gives a fixed-size list. In getFirstLevelCriteria these fields get criterion
     * type 103 unless they are also numeric fields. In applyOtherCriteria their whole comma
     * separated value stays one criterion and is not split.
     */
    static final List<String> SELECT_TYPE_FIELDS = Arrays.asList("TYPE", "SEVERITY", "FACILITY", "CHANGETYPE");
    public static final String RESPONSE = "response";
    public static final String STATUS_CODE = "STATUS_CODE";

    public static final String ROOT_NODE = "Filters";
    public static final String FILTER_ELEMENT = "Filter";
    public static final String VERSION_ATTRIBUTE = "Version";
    public static final String NAME_ATTRIBUTE = "Name";
    public static final String ENABLESTATUS_ATTRIBUTE = "EnableStatus";
    public static final String LOGTYPEGROUP_ELEMENT = "LogTypeGroup";
    public static final String CRITERIA_ELEMENT = "Criteria";
    public static final String CRITERIATYPE_ATTRIBUTE = "CriteriaType";
    public static final String DEVICE_GROUPS_ELEMENT = "DeviceGroups";
    public static final String DEVICES_ELEMENT = "Devices";

    public static final String DEVICE_GROUPS_TEXT = "Enter HostGroupNames Here";
    public static final String DEVICES_TEXT = "Enter HostNames Here";
    public static final Set<String> AS400_FIELDS = new HashSet<>(Arrays.asList("AS400SEVERITY", "MESSAGEID", "JOBNAME"));
    public static final String CLASS_NAME_PREFIX = "FilterProfile";
    public static final String[] SERVER_LEVEL_FILTER_FORMATS = {"ibm_as400", "VCenter"};

}

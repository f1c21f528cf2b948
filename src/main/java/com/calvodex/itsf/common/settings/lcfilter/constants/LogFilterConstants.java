/*
 * Holds the fixed strings and numbers shared by the log collection filter code: query criteria
 * types and select fields, response keys, the element and attribute names of the filter export and
 * import XML, import result codes, and nested groups of numeric codes and JSON key names used to
 * describe filter criteria.
 */
package com.calvodex.itsf.common.settings.lcfilter.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogFilterConstants {

    //DB value fetch criteria constants
    public static final String CRITERIA_TYPE_EXCLUDE = "exclude";
    /**
     * Criteria type strings; the export copies a filter's TYPE column verbatim into the
     * CriteriaType attribute.
     */
    public static final String CRITERIA_TYPE_COLLECT_ONLY = "collect_only";
    public static final List<String> SELECT_FIELDS = Arrays.asList("TYPE", "SEVERITY", "FACILITY", "CHANGETYPE", "OPERATION_RESULT");
    public static final String RESPONSE = "response";
    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String STATUS = "status";

    //Common Export and Import XML constants
    public static final String ROOT_NODE = "Filters";
    /**
     * Export builds a Filters root with a Version attribute, holding one Filter per profile with
     * Name and EnableStatus attributes and LogTypeGroup, Criteria (with a CriteriaType attribute),
     * DeviceGroups and Devices children; renaming any of these changes the XML layout the export
     * writes.
     */
    public static final String FILTER_ELEMENT = "Filter";
    public static final String VERSION_ATTRIBUTE = "Version";
    public static final String NAME_ATTRIBUTE = "Name";
    public static final String ENABLESTATUS_ATTRIBUTE = "EnableStatus";
    public static final String LOGTYPEGROUP_ELEMENT = "LogTypeGroup";
    public static final String CRITERIA_ELEMENT = "Criteria";
    public static final String CRITERIATYPE_ATTRIBUTE = "CriteriaType";
    public static final String DEVICE_GROUPS_ELEMENT = "DeviceGroups";
    public static final String DEVICES_ELEMENT = "Devices";
    /**
     * Placeholder texts written into DeviceGroups and Devices on export, since exported filters
     * carry no device assignments.
     */
    public static final String DEVICE_GROUPS_TEXT = "Enter HostGroupNames Here";
    public static final String DEVICES_TEXT = "Enter HostNames Here";

    //Import Constants
    public static final String DUPLICATE_IMPORT = "duplicate";
    public static final String PRE_DEFINED_IMPORT = "predefinedImport";
    public static final String INVALID_IMPORT = "invalidImport";
    public static final String INVALID_FILE = "invalidFileName";

    //DB filter select fields
    public static final Set<String> AS400_FIELDS=new HashSet<>(Arrays.asList("AS400SEVERITY","MESSAGEID","JOBNAME"));
    public static class Criteria {
        public static class LogicalOperators {
            public static final int AND = 111;
            public static final int OR = 100;
        }

        public static class ComparisonOperators {
            /**
             * The codes are not contiguous (6, 7, 13 and 14 are absent), so they cannot be treated
             * as a range.
             */
            public static final int EQUALS = 1;
            public static final int NOT_EQUALS = 2;
            public static final int STARTS = 3;
            public static final int CONTAINS = 4;
            public static final int BETWEEN = 5;
            public static final int NOT_STARTS = 8;
            public static final int NOT_CONTAINS = 9;
            public static final int NOT_BETWEEN = 10;
            public static final int LESS_THAN = 11;
            public static final int GREATER_THAN = 12;
            public static final int ENDS = 15;
            public static final int NOT_ENDS = 16;
        }

        public static class Types {
            public static final int NUMBER = 101;
            public static final int TEXT = 102;
            public static final int SELECT = 103;
        }

        /**
         * JSON key names kept as strings; each value is the literal key text, so changing one
         * changes the key that is written or looked up.
         */
        public static class Keys {
            public static final String IS_ARRAY = "isArr";
            public static final String LOGIC = "logic";
            public static final String CRITERIA = "crit";
            public static final String VALUE = "value";
            public static final String VALUE1 = "value1";
            public static final String VALUE2 = "value2";
            public static final String KEY = "key";
            public static final String CONDITION = "condi";
            public static final String TYPE = "type";
        }
    }
}

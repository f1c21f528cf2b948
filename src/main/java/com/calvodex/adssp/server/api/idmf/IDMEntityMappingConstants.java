/*
 * Holds the table names, column names and request keys shared by the IDM app-to-policy mapping
 * code, so queries and JSON parsing use identical strings.
 */
package com.calvodex.adssp.server.api.idmf;

public class IDMEntityMappingConstants {

    /**
     * Rows in this table link a POLICY_ID to an APP_CONFIG_ID and are the ones read and deleted
     * for assignments.
     */
    public static final String IDM_APP_VS_POLICY_MAPPING_TABLE = "SSPPSPolicies";
    public static final String SSP_POLICY_CONFIG_TABLE="PolicyConfiguration";
    public static final String IDM_APP_VS_GROUP_MAPPING_TABLE ="SSPGroupsAppAssignment" ;

    /**
     * Names the APP_CONFIG_ID column of the mapping table.
     */
    public static final String ASSIGNED_APP_CONFIG_ID="APP_CONFIG_ID";

    //POLICY
    public static final String POLICY_ID = "POLICY_ID";
    public static final String POLICY_NAME = "POLICY_NAME";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String OU_NAME = "OU_NAME";

    //GROUP
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    //IDMF
    public static final String PAGE_NUMBER = "PAGE_NUMBER";
    public static final String PAGE_SIZE  = "PAGE_SIZE";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String GROUP_TYPE = "GROUP_TYPE";
    /**
     * The request key read is SEARCH_CRITERIA, holding per-column search text.
     */
    public static final String SEARCH_CRIT = "SEARCH_CRITERIA";
    public static final String IS_SELECTED = "IS_SELECTED";
}

/*
 * Holds string constants for domain user details: upper-case key names, lower-case response keys,
 * dotted identifiers for three failure cases, and a nested class naming a table and its columns.
 * No logic runs here.
 */
package com.calvodex.itsf.common.incident.workbench.tab.constants;

/*
 * Constants for domain user details.
 * */
public class DomainUserConstants {
    public static final String DOMAIN_DNS_NAME          = "DOMAIN_DNS_NAME";
    public static final String USER_DOMAIN_NAME         = "USER_DOMAIN_NAME";
    public static final String DOMAIN_FLAT_NAME         = "DOMAIN_FLAT_NAME";
    public static final String DC_LIST                  = "DC_LIST";
    public static final String USER_NAME                = "USER_NAME";
    public static final String USER_DISTINGUISHED_NAME  = "USER_DISTINGUISHED_NAME";
    public static final String PASSWORD                 = "PASSWORD";
    public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
    public static final String OBJECT_GUID              = "OBJECT_GUID";
    public static final String USER_PRINCIPAL_NAME      = "USER_PRINCIPAL_NAME";
    public static final String DOMAIN_ID                = "DOMAIN_ID";
    /**
     * The constant's name differs from its value: it resolves to "DATA", not "USER_DATA".
     */
    public static final String USER_DATA                = "DATA";
    public static final String GET_USER_DETAILS         = "GET_USER_DETAILS";
    public static final String RESPONSE_NAME            = "name";
    public static final String RESPONSE_VALUE           = "value";
    public static final String RESPONSE                 = "response";
    public static final String RESPONSE_STATUS          = "RESPONSE_STATUS";
    /**
     * Dotted identifiers in the same form as the analysis tab's no-data message constant, one each
     * for a missing object GUID, missing user data, and a user who is not a domain user.
     */
    public static final String OBJECT_GUID_NOT_FOUND    = "its.incident.workbench.user_analysis.user_details.domain_user_sync_issue";
    public static final String USER_DATA_NOT_FOUND      = "its.incident.workbench.user_analysis.user_details.domain_user_data_issue";
    public static final String DOMAIN_NOT_FOUND         = "its.incident.workbench.user_analysis.user_details.not_a_domain_user";
    
    /**
     * Names the ELADomainUserDetails table and its columns. NAME maps to the SAMACCOUNTNAME
     * column, and USER_PRINCIPAL_NAME here is USERPRINCIPALNAME, without the underscores of the
     * outer constant.
     */
    public static class ELADomainUserDetails {
        public static final String TABLE_NAME = "ELADomainUserDetails";
        public static final String NAME       = "SAMACCOUNTNAME";
        public static final String DOMAIN_ID = "DOMAIN_ID";
        public static final String OBJECT_GUID = "OBJECT_GUID";
        public static final String USER_PRINCIPAL_NAME = "USERPRINCIPALNAME";
    }
}

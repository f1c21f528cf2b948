package com.adventnet.sym.adsm.common.server.usermanagement;

/**
 * User management values.
 */
public class UserMgmtUtil {

    /** The ADSMAttributeDetails columns that describe an attribute for modification. */
    public static final String[] attributeProp = {"ATTRIB_ID", "MODIFY_ID", "ATTRIB_LDAP_NAME", "ATTRIB_COLUMN_NAME", "ATTRIB_DISP_NAME", "DATA_HANDLER_TYPE", "TABLE_NAME", "RELATIONAL_TYPE"};
}

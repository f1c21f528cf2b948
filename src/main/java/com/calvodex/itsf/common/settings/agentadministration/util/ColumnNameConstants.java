/*
 * Holds string column-name constants for host, device-group, log-filter and log-type mapping
 * columns, so queries can name them by constant. Several constants share a value, such as both
 * FILTERID names and both GROUPID names.
 */
package com.calvodex.itsf.common.settings.agentadministration.util;

public class ColumnNameConstants
{
    
    
    public static final String HOSTID_COLUMN = "HOSTID";
    
    public static final String DEVICE_GROUPID_COLUMN = "GROUPID";
    
    public static final String LOGFILTER_ID = "ID";
    
    public static final String LOGFILTER_STATUS = "STATUS";
    
    public static final String DEVICETOLOGFILTER_FILTERID = "FILTERID";
    
    public static final String DEVICETOLOGFILTER_DEVICEID = "DEVICEID";
    
    public static final String DEVICEGROUPTOLOGFILTER_FILTERID = "FILTERID";
    
    public static final String DEVICEGROUPTOLOGFILTER_GROUPID = "GROUPID";
    
    public static final String LOGTYPEMAPPING_LTYPE = "LTYPE";
    
    public static final String LOGTYPEMAPPING_LVALUE = "LVALUE";
    
    
}

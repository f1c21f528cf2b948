/*
 * Holds string constants that name database columns, with each group's prefix tying it to one
 * table. Several constants share a value, such as "ID" for LOGFILTER_ID, FILTERLOGTYPEGROUPS_ID,
 * USERTOLOGFILTER_ID and DEVICE_GROUP_ID, so a value alone does not tell which table it belongs
 * to.
 */
package com.calvodex.itsf.common.database.constants;

public class ColumnNameConstants {
  public static final String LOGFILTER_ID                  = "ID"; 
  public static final String LOGFILTER_NAME                = "NAME";
  public static final String LOGFILTER_STATUS              = "STATUS";
  public static final String LOGFILTER_IS_PREDEFINED       = "IS_PREDEFINED";
  public static final String LOGFILTER_TYPE                = "TYPE";
  public static final String LOGFILTER_LOGTYPE_GROUP_ID    = "LOGTYPE_GROUP_ID";
  public static final String LOGFILTER_CRITERIA            = "CRITERIA";
  
  /**
   * Both link groups below use "FILTERID", so the filter column has the same name in the device
   * and device-group link tables.
   */
  public static final String DEVICETOLOGFILTER_FILTERID    = "FILTERID";
  public static final String DEVICETOLOGFILTER_DEVICEID    = "DEVICEID";
  
  public static final String DEVICEGROUPTOLOGFILTER_FILTERID  = "FILTERID";
  public static final String DEVICEGROUPTOLOGFILTER_GROUPID   = "GROUPID";
  
  public static final String FILTERLOGTYPEGROUPS_ID    = "ID";
  public static final String FILTERLOGTYPEGROUPS_NAME  = "NAME";
  public static final String FILTERLOGTYPEGROUPS_SORT_ORDER = "SORT_ORDER";
  public static final String FILTERLOGTYPEGROUPS_TITLE = "TITLE";
  
  public static final String USERTOLOGFILTER_ID        = "ID";
  public static final String USERTOLOGFILTER_USER_ID   = "USER_ID";
  public static final String USERTOLOGFILTER_USER_NAME = "USER_NAME";
  
  /**
   * This GROUP_ID has an underscore while the mapping constants below use "GROUPID"; each spelling
   * must match its own table, and the two are not interchangeable.
   */
  public static final String DEVICETYPEDETAILS_GROUP_ID     = "GROUP_ID";
  public static final String DEVICETYPEDETAILS_DEVICE_NAME  = "DEVICE_NAME";
  
  public static final String DEVICE_GROUP_ID = "ID";
  public static final String DEVICE_GROUP_NAME = "NAME";

  public static final String DEVICEGROUP_MAPPING_GROUPID = "GROUPID";
  public static final String DEVICEGROUP_MAPPING_HOSTID  = "HOSTID";

  public static final String DEVICE_HOST_ID              = "HOST_ID";
  public static final String DEVICE_DISPLAY_NAME              = "DISPLAY_NAME";
  public static final String DEVICE_HOST_NAME              = "HOST_NAME";
  public static final String DEVICE_HOST_IPADDRESS              = "HOST_IPADDRESS";
  
  /**
   * HOST_ID appears under both the DEVICE_ and DEVICEDETAILS_ prefixes with the same value.
   */
  public static final String DEVICEDETAILS_HOST_ID            = "HOST_ID";
  public static final String DEVICEDETAILS_TYPE               = "TYPE";
  
  public static final String LOGTYPEMAPPING_LTYPE             = "LTYPE";
  public static final String LOGTYPEMAPPING_LVALUE            = "LVALUE";
  
  /**
   * These last constants carry no table prefix.
   */
  public static final String CATEGORY_IDENTITY = "CATEGORY_IDENTITY";
  public static final String STATUS = "STATUS";
  public static final String REQUESTED_TIME = "REQUESTED_TIME";
	public static final String MACHINE_UUID = "MACHINE_UUID";

}

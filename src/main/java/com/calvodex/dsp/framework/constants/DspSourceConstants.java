/*
 * Groups the fixed keys and ids that describe where directory data comes from, in nested holder
 * classes. These cover source type ids, map keys for domain and workgroup forms and credentials,
 * and numeric machine and domain type codes. Only SourceType is computed at run time; every other
 * member is a literal.
 */
package com.calvodex.dsp.framework.constants;

import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

public class DspSourceConstants
{

    /**
     * Each id is fetched through DBObjectUtil.getUVHValues with the table name and a
     * table:column:number key when SourceType is first initialized, so a lookup that throws
     * surfaces as an ExceptionInInitializerError on first use. The values are Long objects, so
     * compare them with equals rather than ==.
     */
    public static class SourceType
    {
	public static final Long DOMAIN = DBObjectUtil.getUVHValues("DspSourceTypes", "DspSourceTypes:SOURCE_TYPE_ID:1");
	public static final Long WORKGROUP = DBObjectUtil.getUVHValues("DspSourceTypes", "DspSourceTypes:SOURCE_TYPE_ID:2");
	public static final Long CP_GATEWAY_SERVER = DBObjectUtil.getUVHValues("DspSourceTypes", "DspSourceTypes:SOURCE_TYPE_ID:3");
	public static final Long WORKGROUP_WORKSTATION = DBObjectUtil.getUVHValues("DspSourceTypes", "DspSourceTypes:SOURCE_TYPE_ID:4");
    }

    public static class DomainUIConstants
    {
	public static final String DOMAIN_ID = "DOMAIN_ID";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	/**
	 * The key text here is USER_DISTINGUISHED_NAME, unlike the plain USER_NAME key that
	 * WorkgroupUIConstants and DomainCredentialConstants use.
	 */
	public static final String USER_NAME = "USER_DISTINGUISHED_NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String DC_LIST = "DCLIST";
	public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
    }

    public static class WorkgroupUIConstants
    {
	public static final String WORKGROUP_ID = "WORKGROUP_ID";
	public static final String WORKGROUP_NAME = "WORKGROUP_NAME";
	public static final String USER_NAME = "USER_NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
	public static final String IS_DEFAULT_DOMAIN = "IS_DEFAULT_DOMAIN";
    }

    public static class DomainCredentialConstants
    {
	public static final String USER_NAME = "USER_NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
	public static final String USER_DISTINGUISHED_NAME = "USER_DISTINGUISHED_NAME";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";
	public static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";
	public static final String USER_DOMAIN_NAME = "USER_DOMAIN_NAME";
	public static final String DOMAIN_CONTROLLER_LIST = "DOMAIN_CONTROLLER_LIST";
	public static final String DEFAULT_NAMING_CONTEXT = "DEFAULT_NAMING_CONTEXT";
	public static final String SOURCE_ID = "SOURCE_ID";
    }

    public static class MachineTypeConstants
    {
	/**
	 * ALL is 0 and the three machine kinds are 1 to 3, so a value of 0 is never mistaken for a
	 * specific machine type.
	 */
	public static final int ALL = 0;
	public static final int WINDOWS_SERVER = 1;
	public static final int WINDOWS_WORKSTATION = 2;
	public static final int NON_WINDOWS = 3;
    }

    public static class DomainType
    {
	/**
	 * Server and workstation codes are 0 and -1 as autoboxed Long values, so equals is the
	 * comparison that also holds against Long values built elsewhere.
	 */
	public static final Long WORKGROUP_SERVER = 0l;
	public static final Long WORKGROUP_WORKSTATION = -1l;
    }

}

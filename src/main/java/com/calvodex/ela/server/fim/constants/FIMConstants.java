/*
 * Holds the shared constants of the FIM module: database column names, keys for JSON requests and
 * responses, protocol names with their defaults, and two enums naming status actions and
 * operations. Of these, the shown code reads only ENABLE_FIM and DISABLE_FIM, which
 * FIMStatusManager passes to its status update.
 */
package com.calvodex.ela.server.fim.constants;

public class FIMConstants {
	
	
	/**
	 * Column names as they appear in table rows. FIMStatusManager.deleteFrom filters on "AGENT_ID"
	 * as a literal string rather than through COLUMN_ID_AGENT, so changing the value here does not
	 * change that filter.
	 */
	public static final String COLUMN_ID_LOC				= "LOC_ID";
	public static final String COLUMN_ID_AGENT				= "AGENT_ID";
	public static final String COLUMN_ID_TEMPLATE			= "TEMPL_ID";
	public static final String COLUMN_TEMPLATE_NAME			= "TEMPL_NAME";
	public static final String COLUMN_ID_FIM				= "FIM_ID";
	public static final String COLUMN_ID_SLID				= "SLID";
	public static final String COLUMN_INCLUDE				= "INCL_LOC";
	public static final String COLUMN_EXCLUDE				= "EXCL_LOC";
	
	public static final String COLUMN_AUDITUSER				= "USERNAME";
    public static final String COLUMN_FILETYPES				= "FILETYPE";
    public static final String COLUMN_FILETYPEINCL			= "ISINCLUDE";
    
    public static final String COLUMN_ISDEFAULT             = "ISDEFAULT";
    
    public static final String COLUMN_CHECKSUM             = "CHECKSUM";
    
    //Platform
	public static final String COLUMN_ID						="ID";
	public static final String COLUMN_NAME						="NAME";
	public static final String COLUMN_PLATFORM_ID				="PLATFORM_ID";
	
	/**
	 * Boolean flags for FIMStatusManager.changeStatus: true writes the ENABLED collection status
	 * and false writes DISABLED.
	 */
	public static final boolean ENABLE_FIM = true;
	public static final boolean DISABLE_FIM = false;
	/**
	 * Keys for JSON payloads. OPFIMImpl.getFIMDetail writes "locations" and "COLLECTOR_ID" as
	 * literals that match LOCATIONS and COLLECTOR_ID, so renaming these constants does not change
	 * that output.
	 */
	public static final String LOCATIONS ="locations";
	public static final String TEMPLATE_LOCATIONS ="templatelocations";
	public static final String NAME ="name";
	public static final String ISDIR ="isdir";
	public static final String INCLUDE ="include";
	public static final String EXCLUDE ="exclude";
	public static final String USERNAME ="username";
	public static final String EXCLUDE_TYPE ="excludetypes";
	public static final String INCLUDE_TYPE ="includetypes";
	public static final String VALUE ="value";
	public static final String TITLE ="title";
	public static final String ID ="ID";
	public static final String IDS ="IDS";
	public static final String LOCATION_GROUPS ="LOCATION_GROUPS";
	public static final String SELECTED_TEMPLATE_IDS ="SELECTED_TEMPLATE_IDS";
	public static final String COLLECTOR_ID = "COLLECTOR_ID";
	public static final String DEVICENAME = "DEVICENAME";
	public static final String PLATFORM = "PLATFORM";
	public static final String PORT = "PORT";
	public static final int DEFAULT_PORT = 0;
	public static final String HOSTNAME = "HOSTNAME";
	public static final String SLID = "SLID";
	public static final String LOCATION = "LOCATION";
	public static final String PROTOCOL = "PROTOCOL";
	/**
	 * DEFAULT_PROTOCOL holds the same string as PROTOCOL_SMB, so a comparison against either gives
	 * the same result.
	 */
	public static final String DEFAULT_PROTOCOL= "SMB";
	public static final String LOGLEVEL = "LOGLEVEL";
	public static final String PROTOCOL_SMB ="SMB"; 
	public static final String PROTOCOL_FTP ="FTP"; 
	public static final String PROTOCOL_SFTP ="SFTP"; 
	public static final String DEVICE_DETAILS ="DEVICE_DETAILS"; 
	public static final String DEVICE_IDS ="DEVICE_IDS"; 
	/**
	 * Names of the status actions, kept apart from the boolean ENABLE_FIM and DISABLE_FIM flags
	 * above.
	 */
	public enum Status
	{
		ENABLE,DISABLE,UPDATE,DELETE,GETSTATUS;
	}
	
	public enum Operation
	{
		ADD,MODIFY,DELETE;
	}
	

}

/*
 * Holds the table and column name strings for the on-premise MSSP persistence tables, grouped into
 * one nested class per table so queries can name columns without literals. Each nested class holds
 * one TABLE or TABLE_NAME constant plus its column names. A constant's name does not always equal
 * its string value, so queries get the value shown, not the constant's name.
 */
package com.calvodex.ads.fw.onpremise.mssp.constants;

public class TableNameConstants {

	/**
	 * Links an MSSP product id to an ADS product id.
	 */
	public static class FwMSSPClientsVsADSProducts {
		public static final String TABLE = "FwMSSPClientsVsADSProducts";
		public static final String ADS_PRODUCT_ID = "ADS_PRODUCT_ID";
		public static final String MSSP_PRODUCT_ID = "MSSP_PRODUCT_ID";
	}

	/**
	 * Holds per-client component rows with their license status and expiry date. The table string
	 * keeps its capitalised form exactly as written.
	 */
	public static final class FWMSSPCLIENTCOMPONENTDETAILS {
		public static final String TABLE = "FwMSSPCLIENTCOMPONENTDETAILS";
		public static final String COMPONENT_ID = "COMPONENT_ID";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String CLIENT_ID = "CLIENT_ID";
		public static final String LICENSE_STATUS = "LICENSE_STATUS";
		public static final String EXPIRY_DATE = "EXPIRY_DATE";
	}
	
	/**
	 * Holds per-user component assignments, with their status and an enabled flag.
	 */
	public static final class FWMSSPCLIENTCOMPONENTTECHNICIANDETAILS {
		public static final String TABLE = "FwMSSPClientComponentTechnicianDetails";
		public static final String USER_ID = "USER_ID";
		public static final String COMPONENT_ID = "COMPONENT_ID";
		public static final String STATUS = "STATUS";
		public static final String IS_ENABLED = "IS_ENABLED";
	}

	/**
	 * The table key here is TABLE_NAME, not TABLE as in some sibling classes.
	 */
	public static class FWMSSPClientLicenseDetails {
		public static final String TABLE_NAME = "FwMSSPClientLicenseDetails";
		public static final String CLIENT_ID = "CLIENT_ID";
		/**
		 * The constant SUB_LICENSE_ID resolves to the column LICENSE_ID.
		 */
		public static final String SUB_LICENSE_ID = "LICENSE_ID";
		public static final String EXPIRY_DATE = "EXPIRY_DATE";
	}

	/**
	 * Holds per-client allocation figures, one per license property id.
	 */
	public static class FWMSSPClientLicenseSummary {
		public static final String TABLE_NAME = "FwMSSPClientLicenseSummary";
		public static final String CLIENT_ID = "CLIENT_ID";
		public static final String PROPERTY_ID = "PROPERTY_ID";
		public static final String ALLOCATED = "ALLOCATED";
	}

	public static class FWMSSPClientLicenseAudit {
		public static final String TABLE_NAME = "FwMSSPClientLicenseAudit";
		public static final String CLIENT_ID = "CLIENT_ID";
		public static final String USER_ID = "USER_ID";
		/**
		 * UPDATED_TIME maps to the column UPDATED_DATE.
		 */
		public static final String UPDATED_TIME = "UPDATED_DATE";
		/**
		 * CHANGE_DETAILS maps to the column CHANGE.
		 */
		public static final String CHANGE_DETAILS = "CHANGE";
		public static final String ACTION_TYPE = "ACTION_TYPE";
	}

	public static class FWMSSPLicenseComponents {
		public static final String TABLE_NAME = "FwMSSPLicenseComponents";
		public static final String COMPONENT_NAME = "COMPONENT_NAME";
		public static final String PROPERTY_NAME = "PROPERTY_NAME";
		public static final String PROPERTY_ID = "PROPERTY_ID";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String INPUT_TYPE = "INPUT_TYPE";
		/**
		 * INPUT_TYPE_SELECT is a value stored in the INPUT_TYPE column, not a column name.
		 */
		public static final String INPUT_TYPE_SELECT = "SELECT";
		public static final String INPUT_OPTIONS = "OPTIONS";
		public static final String GROUP_ID = "GROUP_ID";
		public static final String DISPLAY_GROUP_NAME = "DISPLAY_GROUP_NAME";
		public static final String PRIORITY_ID = "PRIORITY_ID";
		public static final String SHOW_IN_UI = "SHOW_IN_UI";
	}

	public static class FWMSSPLicenseGroupDetails {
		public static final String TABLE_NAME = "FwMSSPLicenseGroupDetails";
		public static final String GROUP_ID = "GROUP_ID";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String LICENSE_TYPE = "LICENSE_TYPE";
		public static final String CATEGORY = "CATEGORY";
	}

	/**
	 * Holds generic name and value pairs for license settings.
	 */
	public static class FWMSSPLicenseParams {
		public static final String TABLE_NAME = "FwMSSPLicenseParams";
		public static final String PARAM_NAME = "PARAM_NAME";
		public static final String PARAM_VALUE = "PARAM_VALUE";
	}
	
	/**
	 * Holds reverse proxy settings: protocol, port and an enabled flag for each config id.
	 */
	public static final class FWMSSPREVERSEPROXYCONFIG {
		public static final String TABLE = "FwMSSPReverseProxyConfig";
		public static final String CONFIG_ID = "CONFIG_ID";
		public static final String PROTOCOL = "PROTOCOL";
		public static final String PORT = "PORT";
		public static final String IS_ENABLED = "IS_ENABLED";
	}
	
	/**
	 * Holds the default MSSP role for each product id.
	 */
	public static final class FWMSSPClientTechnicianDefaultRole {
		public static final String TABLE = "FwMSSPClientTechnicianDefaultRole";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String MSSP_DEFAULT_ROLE = "MSSP_DEFAULT_ROLE";
	}
}
